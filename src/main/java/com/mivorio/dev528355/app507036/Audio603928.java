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
 * Serves as the adapter's callback for row clicks and row context menus and as the click listener
 * for each control button wired in onCreate, so list taps, long presses and bar buttons all land
 * in this one instance.
 */
public class Audio603928 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener,
PlaylistAdapter.ItemClickListener, View.OnClickListener
{
    /**
     * Category passed to each Analytics.logEvent call in this class; the action is "Refresh" or
     * "Play" and the label is the class name.
     */
    private static final String sectionName = "Audio";

	private static boolean firstRun = true;

	/**
	 * Static, so every instance of this activity consults the same policy object in checkAccess.
	 */
	private static MivorioActivity.AccessPolicy accessGate = new MivorioActivity.AccessPolicy();

	/**
	 * Codes 1 to 3 serve twice: as the runtime-permission request code and as pendingRequestType,
	 * so onRequestPermissionsResult can map the code straight back to a RingtoneManager sound
	 * type. Code 50 tags only the write-settings screen opened with startActivityForResult.
	 */
	private static final int REQUEST_SET_RINGTONE_PERMISSION = 1 ;
	private static final int REQUEST_SET_NOTIFICATION_PERMISSION = 2 ;
	private static final int REQUEST_SET_ALARM_PERMISSION = 3 ;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50 ;
	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing. The receivers
	 * compare it with the no_track string to decide whether to blank the title, and it is saved
	 * and restored across recreation.
	 */
	private String statusText;

	/**
	 * Set only when applyColors receives a value other than -1, and then painted onto the
	 * music_controls bar.
	 */
	private int backgroundColor ;
	/**
	 * Display rotation captured at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	// Cache Service

	private AudioCacheService audioCacheService;
	/**
	 * Set by cacheServiceConnection and cleared on disconnect or in onStop, so onStart binds the
	 * cache service once per start.
	 */
	private boolean cacheServiceBound;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference so its
	 * result is not applied after the activity stops.
	 */
	private CacheSyncTask cacheTask;
	private TrackInfoLoader cacheHelper;

	// For track info

	boolean showingTrackInfo;
	/**
	 * Root of the track-info dialog's content, inflated in onCreateDialog(2); onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * These track fields hold the text shown by dialog 2. showTrackInfo fills them,
	 * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides any
	 * section whose string is null or empty.
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll of the info dialog; reset to 0 for a new lookup and reapplied by a posted
	 * scrollTo once the description is set.
	 */
	int trackInfoScrollY;

	/**
	 * Compared by isDifferentHtml against a live stream's uri: a live item whose uri equals it
	 * skips the network lookup and shows an empty status block. Declared volatile so a write on
	 * one thread is seen by reads on another; persisted under the "LastBad7Html" key.
	 */
	volatile String lastHtml;
	/**
	 * Running lookup started by onPrepareDialog(3); the progress dialog's cancel listener and
	 * onDestroy cancel it, and showTrackInfo or resetTrackInfo clear it when it ends.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched; non-null marks a lookup in progress. It is parcelled into
	 * the saved state, and onCreate treats a restored non-null value as pending track info.
	 */
	AudioItem pendingInfoItem;

	/**
	 * autoPlayPending asks for track 0 and autoPlayTrack for a given index, -1 meaning none.
	 * Whichever of refreshPlaylistView and onServiceConnected first runs with both a playlist and
	 * a service consumes the request and resets it, so it is acted on at most once.
	 */
	private boolean autoPlayPending ;
	private int autoPlayTrack = -1;

	// Action bar
	private MenuItem refreshItem;
	/**
	 * True when a refresh spinner was asked for before refreshItem existed; onCreateOptionsMenu
	 * starts it once the item is found. Saved across recreation.
	 */
	private boolean startProgressWhenReady ;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the menu.
	 */
	private boolean shareMenuShown = true ;
	/**
	 * Keeps the refresh action in the menu; set in onCreate when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

	// Playlist manager

	private boolean playlistExpandable;
	/**
	 * Non-null while registered: onStart creates and registers it only when null, and onStop
	 * unregisters and nulls it, so each start has one registered instance.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Set ringtone

	private boolean ringtoneMenuEnabled = true ;
	/**
	 * These flags, with ringtoneMenuEnabled just above, gate both adding the context-menu entries
	 * and acting on them in onContextItemSelected.
	 */
	private boolean notificationMenuEnabled = true ;
	private boolean alarmMenuEnabled = true ;

	// Users' content

	private boolean shareContextEnabled = true ;

	// Local Broadcasts

	/** Receives broadcasts from the audio service*/
	private AudioServiceReceiver audioServiceReceiver;
	/** Receives local broadcasts from the SetRingtoneService */
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Delivers the in-process broadcasts from the audio service, the playlist manager and the
	 * ringtone service to the receivers registered in onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The list shown and played. The manager's result in PlaylistManagerReceiver can replace it,
	 * and so can the service's own instance in onServiceConnected when both describe the same
	 * playlist, after which the adapter and the service share one object.
	 */
	private Playlist	playlist;
	/**
	 * Passed to TrackLabels.getLabel to build the fallback share text when no track description is
	 * available.
	 */
	int selectedIndex = -1 ;
	/**
	 * Set when the activity is kept across a configuration change and cleared again in onPause.
	 */
	private boolean	retainingConfig ;
	/**
	 * Permission flow state: the request code and playlist index waiting for a permission answer,
	 * -1 when none. They outlive the asynchronous dialog and system callbacks and are reset when
	 * the flow ends or is cancelled.
	 */
	private int pendingRequestType = -1 ;
	private int pendingTrackIndex = -1 ;

	protected RecyclerView recyclerView ;
	protected LinearLayoutManager layoutManager ;

	/**
	 * Control views are found lazily and cached; onStop drops trackTitleView and seekBar so they
	 * are looked up again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * One Toast reused by showToast, so successive feedback messages go through the same toast
	 * object.
	 */
	private Toast toast = null;

	// Other Variables
	private int primaryIconColor = -536870913;
	/**
	 * Both icon colors are overwritten by applyTheme, which onCreate calls, and are then used as
	 * color filters on the control buttons.
	 */
	private int accentIconColor = -536870913;
	/**
	 * Taken from the binder in onServiceConnected and nulled in onDestroy; code that uses it
	 * checks for null first, since the bind may not have completed.
	 */
	private AudioService audioService;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created with the activity, so it posts to the thread that constructed it; showTrackInfo and
	 * onPrepareDialog use it to run dialog work and toasts there.
	 */
	private final Handler handler = new Handler();

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio603928_activity_title);
	}
	
	/**
	 * Grants access when the shared policy allows the key "none"; a false result is handed back to
	 * the base class.
	 */
	@Override
	protected final boolean checkAccess()
	{
		if(!accessGate.isAllowed(this, "none"))
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * A background of -1 leaves the current color untouched, while the contrast color is always
	 * passed on to applyTheme, where -1 means read the toolbar theme instead.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int contrastColor)
	{
		// Update our background color
		
		if(backgroundColor != -1)
		{
			this.backgroundColor = backgroundColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null)
			{
				controls.setBackgroundColor(this.backgroundColor);
			}
		}
		
		applyTheme(contrastColor);
	}
	
	/**
	 * Reloads the base ads, then the content ad in contentAdLayout, the same call onCreate makes.
	 */
	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		
		// Load the content ad
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * The class list comes from the activity_000_classes string-array resource.
	 */
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	//Receives broadcasts from the audio cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	// Receives broadcasts from the audio service
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the audio service's local broadcasts for state, position, title, track and
		 * error. Each one is dropped unless isPlaylistActive, so a service playing another
		 * screen's playlist does not drive this bar.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!isPlaylistActive())
			{
				return;
			}

			if("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action))
			{
				// Prepare the new UI for the current playback state

				final String stateName = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
				intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
				// constant, so the service must send a constant's exact name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch(state)
				{
				// Preparing shows the pause button and zeroes the position and time text before
				// audio starts.
				case Preparing:
					// Show the new track title and info
					if(audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);

					stopBlinking();

					// Reset the play position to zero at the start
					if(seekBar != null)
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");

					break;

				case Stopped:
					// onStop nulls seekBar, so a Stopped broadcast may have to find it again.
					if(seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if(seekBar != null)
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);

					stopBlinking();

					// Clear the track title unless nothing is shown
					if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}

					break;

				// refreshPlaybackUi re-reads duration and position and schedules progressUpdater
				// while the service reports playing.
				case Playing:

					// Update seekbar according to playlist
					refreshPlaybackUi();

					// Update the play/pause button

					updatePlayPauseButtons(true);

					stopBlinking();

					break;

				case Paused:
					// Update the play/pause button
					updatePlayPauseButtons(false);

					// Blink while paused
					if(blinker != null)
					{
						// The blinker toggles the elapsed-time label on each tick until
						// stopBlinking runs on a later Preparing, Stopped or Playing state.
						blinker.start();
					}

					break;

				default:
					break;
				}

				// Rows are redrawn after every state broadcast so the per-row play indicators
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action))
			{
				// The play position changed.  Move the seek bar.

				if(seekBar != null)
				{
					// The SEEK_POSITION extra both moves the bar and, through TimeFormatter,
					// becomes the elapsed-time text; a missing extra reads as 0.
					int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");

				// Empty or missing text shows no_track. A real title while the service is Stopped
				// becomes "" when the bar shows something other than no_track: status "Song A",
				// service stopped, new title "Song B" gives a blank title.
				if((title == null) || (title.length() == 0))
				{
					title = getString(R.string.no_track);
				}
				else
				{
					if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
					{
						// We're stopped.  If there is status text, use an empty string
						if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							title = "";
						}
					}
				}

				setTrackTitle(title);
			}
			else if("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action))
			{
				// The current track in the playlist has changed
			}
			else if("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action))
			{
				// Something went wrong
				String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/** Handles local broadcasts from the playlist manager */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Applies the playlist manager's results. Loaded and expanded lists replace the local
		 * playlist while keeping the current shuffle and repeat modes, a not-loaded answer
		 * triggers an expansion, and an expansion error stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev528355.app507036.Audio603928.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Check if the external queue is using our playlist
				boolean isSameAsQueue = true;
				// Decided before the playlist is replaced, because afterwards the comparison would
				// be against the new list. With no service the result is false; with a service
				// that holds no playlist it stays true.
				if((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					isSameAsQueue = false;
				}

				// Save the settings
				Playlist.RepeatMode rm = getRepeatMode();
				// The modes are read before the swap, since getShuffleMode and getRepeatMode may
				// fall back to the outgoing playlist, and are then written onto the incoming one.
				Playlist.ShuffleMode sm = getShuffleMode();

				// Load the new playlist
				Playlist newPlaylist = Audio603928_PlaylistManager.getCurrentPlaylist();

				// Playlist might be null in a race condition
				if(newPlaylist != null)
				{
					playlist = newPlaylist;

					// Restore the settings
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					// syncServicePlaylist moves the service queue's index and player state onto
					// the new list before any view reads it.
					syncServicePlaylist(playlist);

					// Make new playlist effective

					refreshPlaylistView();

					// Show playlist options

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save to a new file

					savePlaylist();

					// Use it in the external queue?

					if(isSameAsQueue)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// Runs after the swap so isPlaylistActive compares the service against the new
					// list.
					refreshPlaybackUi();

					if((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						if(blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if("com.mivorio.dev528355.app507036.Audio603928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist
				expandPlaylist();
			}
			else if("com.mivorio.dev528355.app507036.Audio603928.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Check if the external queue is using our playlist
				boolean isSameAsQueue = true;
				// Same swap as the loaded case but without a save, because expandPlaylist already
				// asked the manager to save after expanding. The spinner is stopped at the end
				// even when no playlist came back.
				if((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					isSameAsQueue = false;
				}

				// Save the settings
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();

				// Load the new playlist
				Playlist newPlaylist = Audio603928_PlaylistManager.getCurrentPlaylist();

				// Playlist might be null in a race condition
				if(newPlaylist != null)
				{
					playlist = newPlaylist;

					// Restore the settings
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					syncServicePlaylist(playlist);

					// Make new playlist effective

					refreshPlaylistView();

					// Show playlist options

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Use it in the external queue?

					if(isSameAsQueue)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// No longer refreshing

				stopRefreshSpinner();
			}
			else if("com.mivorio.dev528355.app507036.Audio603928.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if("com.mivorio.dev528355.app507036.Audio603928.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING needs a reaction, stopping the spinner that expandPlaylist
				// started; valueOf throws for a status name that is not a PlaylistStatus constant.
				String status = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
					switch(errorStatus)
					{
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;

					default:
						// Nothing to do
						break;
					}
				}
			}
		}
	}

	// Carries the playback state of the service's queue over to a new playlist and hands that playlist to the service
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new list. With a service but no queue, the new list
		// is handed over with its own index and state.
		if((audioService != null) && (newPlaylist != null))
		{
			Playlist queue = audioService.getPlaylist();
			if(queue != null)
			{
				Playlist.sync();

				// If the queue still matches the outgoing local playlist, no index lookup runs and
				// only the player state is copied. Otherwise the new list is accepted only when it
				// is the same playlist as the queue; a different one returns early and the service
				// keeps its queue.
				if(!queue.matches(playlist))
				{
					if(!queue.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The queue's index is trusted only if it points, in the new list, at the item the service is
					// playing. An index of -1 (empty queue) or a mismatch starts a lookup in the
					// new list, first by item and then by file path alone.
					int index = queue.getCurrentIndex();

					// It is possible for the current index to be invalid if the queue is empty
					if((index == -1) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						// Look for a matching item
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
							{
								// Try again, this time with only the file path
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 from a failed lookup leaves the new list's own current index
					// in place.
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Restore the playback state in the new playlist
				newPlaylist.playerState = audioService.getState();
			}

			// Set the new playlist in the external queue
			audioService.setPlaylist(newPlaylist);
			// retryCount is reset to 0 every time the service is given a playlist, as each
			// setPlaylist call in this class does.
			audioService.retryCount = 0;
		}
	}

	/** Checks the cache states of the playlist's items against the cache service */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Activity whose fields are scanned; it must be set before execute, because doInBackground
		 * dereferences it straight away.
		 */
		Audio603928 host;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Turns true whenever a cache entry's stored state is rewritten, which tells
			// onPostExecute to redraw the list.
			boolean changed = false;

			if((host.playlist != null) && (host.audioCacheService != null))
			{
				// Cache settings are sampled once per run rather than once per item.
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean wifiAutoDownload = CacheSettings.isAutoDownloadEnabled();

				if(host.audioService != null)
				{
					// The service's current item counts only when the service is playing this very
					// playlist; otherwise an empty item is used so isSameAs matches nothing.
					boolean foundCurrent = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					AudioItem cur;

					if(foundCurrent)
					{
						cur = host.audioService.getCurrentItem();
					}
					else
					{
						cur = AudioItem.empty();
					}

					int n = host.playlist.size();
					for(int i = 0; i < n; i++)
					{
						// Checked per item so the cancel from onStop ends the scan between
						// entries.
						if(isCancelled())
						{
							break;
						}

						AudioItem item = host.playlist.getItem(i);

						if(item != null)
						{
							String path = item.uri;
							boolean isCurrent = item.isSameAs(cur);

							if(host.audioCacheService.isTracked(path))
							{
								CacheItem ci = host.audioCacheService.getCacheItem(path);

								// A downloaded entry stays so only while caching is on and its
								// cache file still exists on disk; otherwise its flag is cleared.
								if(ci.downloaded)
								{
									// Recheck the current state

									boolean cached = (keepCached && (host.audioCacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && new File(host.audioCacheService.getFilePath(ci.fileName)).exists());
									if(!cached)
									{
										host.audioCacheService.setDownloaded(path, false);
										changed = true;
									}
								}
								else if(ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Check the state
									boolean cached = (keepCached && (host.audioCacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && new File(host.audioCacheService.getFilePath(ci.fileName)).exists());
									// An entry in DOWNLOADED state without the flag is confirmed
									// when the file is present and reset to NONE when it is not;
									// either way the list needs a redraw.
									if(cached)
									{
										// The file is actually here.  Make the downloaded state valid...
										host.audioCacheService.setDownloaded(path, true);
									}
									else
									{
										// The file is no longer present.  Reset the state to NONE.
										host.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = ci.state;
								// With auto-download on, QUEUED entries are restarted, but only
								// for cacheable items that are not live streams.
								if(wifiAutoDownload && (state == CacheItem.CacheState.QUEUED))
								{
									// The item is queued to be downloaded to the cache; try again
									if(item.isCacheable() && !item.type.isLiveStream())
									{
										host.audioCacheService.startDownload(item.uri);
									}
								}
								else if((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING mark on any item other than the
									// service's current one is stale and becomes STOPPED.
									if(!foundCurrent || !isCurrent)
									{
										// This track is flagged as playing but it isn't the current track.  Reset it into a stopped state...
										host.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item gets STREAMING or PLAYING while playing and PAUSED
							// while paused; in any other service state its entry is left
							// unchanged.
							if(foundCurrent && isCurrent)
							{
								// This item is playing; set the status
								CacheItem.CacheState state;
								if(host.audioService.isPlaying())
								{
									if(host.audioService.isStreaming())
									{
										state = CacheItem.CacheState.STREAMING;
									}
									else
									{
										state = CacheItem.CacheState.PLAYING;
									}

									host.audioCacheService.setStatus(path, state);
									changed = true;
								}
								else if(host.audioService.isPaused())
								{
									state = CacheItem.CacheState.PAUSED;
									host.audioCacheService.setStatus(path, state);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the downloaded flags are reconciled; no playback
					// marks are touched.
					int n = host.playlist.size();
					for(int i = 0; i < n; i++)
					{
						if(isCancelled())
						{
							break;
						}

						AudioItem item = host.playlist.getItem(i);
						if(item == null)
						{
							continue;
						}

						String path = item.uri;
						if(host.audioCacheService.isTracked(path))
						{
							CacheItem ci = host.audioCacheService.getCacheItem(path);

							if(ci.downloaded)
							{
								// Recheck the state
								boolean cached = (keepCached && (host.audioCacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && new File(host.audioCacheService.getFilePath(ci.fileName)).exists());
								if(!cached)
								{
									// The file is no longer present.
									host.audioCacheService.setDownloaded(path, false);
									changed = true;
								}
							}
							else if(ci.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Check the state
								boolean cached = (keepCached && (host.audioCacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && new File(host.audioCacheService.getFilePath(ci.fileName)).exists());
								if(cached)
								{
									// The file is actually here.  Make the downloaded state valid...
									host.audioCacheService.setDownloaded(path, true);
								}
								else
								{
									// The file is no longer present.  Reset the state to NONE.
									host.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
								}

								changed = true;
							}
						}
					}
				}
			}
			else if(host.playlist != null)
			{
				AudioCacheService service = host.audioCacheService;
			}

			// Boxed to Boolean for onPostExecute, which unboxes it.
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changedResult = (Boolean) result;
			boolean changed = changedResult.booleanValue();

			// A cancelled run changes nothing on screen, and a run with no changes skips the
			// redraw.
			if(!isCancelled())
			{
				if(changed && (host.recyclerView != null))
				{
					RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/** Receives local broadcasts from the SetRingtoneService */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Both ringtone service results are accepted without changing the screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do
			}
			else if("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Create the local broadcast manager, which we use with our service

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio603928_activity_title);

		// Inflate the music controls

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by the music_controls layout; with NO_ID the inflated root keeps
		// its own id from that layout instead of taking the stub's.
		if(null != stub)
		{
			stub.setLayoutResource(R.layout.music_controls);

			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if(null == view)
			{
				// The control layout should have been inflated...
				stub.setVisibility(View.GONE);
			}
		}

		// Register callbacks for the music controls
		if(playButton == null)
		{
			// Buttons are looked up only if not cached yet; play, pause, previous, next, shuffle
			// and repeat all send their clicks to onClick.
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if(btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.next);
		if(btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(btn != null)
		{
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if(btn != null)
		{
			btn.setOnClickListener(this);
		}

		// Setup the list view elements

		recyclerView = (RecyclerView) findViewById(R.id.recycler) ;

		// Tells RecyclerView that item changes do not change its own size, so it can skip
		// relayouts of itself.
		recyclerView.setHasFixedSize(true) ;

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager) ;

		Intent intent;

		// Whether track info was being shown or fetched
		boolean trackInfoPending;

		// On recreation the dialog, lookup, status line and action-bar flags come back from the
		// bundle; trackInfoPending turns true when the info dialog was showing or a lookup was
		// still in flight.
		if(savedInstanceState != null)
		{
			// Restore the state for track info

			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastHtml = savedInstanceState.getString("LastBad7Html");

			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingInfoItem != null)
			{
				trackInfoPending = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the status line

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Restore the actionbar state

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		intent = getIntent();
		// Auto-play is read only on a fresh start, so a recreated activity does not play the track
		// again.
		if(intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is loading or expanding, its result arrives later through
		// PlaylistManagerReceiver, so nothing is built here.
		if(!Audio603928_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio603928_track_types, R.array.Audio603928_track_files);
			if(!playlistExpandable)
			{
				// Populate the playlist from the built-in resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A non-expandable playlist is built at once from the four parallel resource
				// arrays of files, titles, descriptions and types, with the stored modes, and
				// shown straight away.
				expander.name = "Audio603928/playlist_52";
				expander = expander.addTracks(this, R.array.Audio603928_track_files, R.array.Audio603928_track_titles, R.array.Audio603928_track_descriptions, R.array.Audio603928_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();

				playlist = expander.build();
				refreshPlaylistView();
			}
			else
			{
				// A playlist manager must initialize the list
				needRefreshAction = true;
				// An expandable playlist is loaded from the saved file by the manager. The age
				// limit is 86400000 ms, which is 24 hours, unless track info was showing or
				// pending, in which case 0 is passed.
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				// Only a fresh start recomputes expandability here; a recreation keeps the
				// restored flags.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio603928_track_types, R.array.Audio603928_track_files);
			}

			// The menu is not built yet, so startRefreshSpinner may only set
			// startProgressWhenReady here; onCreateOptionsMenu starts the spinner later.
			if(Audio603928_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Make the the software volume rocker controls the right stream

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(null != display)
		{
			lastRotation = display.getRotation();
		}

		// -1 makes applyTheme take the icon color from the toolbar theme.
		applyTheme(-1);
	}

	// Inflate the menu; this adds items to the action bar if it is present.
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is inflated and then trimmed: share stays only when shareMenuShown, refresh
		// only when needRefreshAction.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareMenuShown)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction)
		{
			// refreshItem is kept so the spinner methods can expand or collapse its action view,
			// and a deferred spinner request starts now.
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the current shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null)
			{
				// The radio checks follow the stored modes, so the submenus also reflect changes
				// made with the control buttons.
				MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		// Check the current repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch(mode)
				{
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
				if(modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		// Repeat items are handled only when a playlist exists; otherwise they fall through to the
		// superclass. Shuffle items change the mode but still report unhandled, so the superclass
		// sees them as well.
		switch(item.getItemId())
		{
		case R.id.repeat_mode_all:
			if(null != playlist)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true ;
			}
			else
			{
				// The playlist isn't ready yet...
				handled = false ;
			}

			break ;

		case R.id.repeat_mode_single:
			if(null != playlist)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true ;
			}
			else
			{
				// The playlist isn't ready yet...
				handled = false ;
			}

			break ;


		case R.id.repeat_mode_off:
			if(null != playlist)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true ;
			}
			else
			{
				// The playlist isn't ready yet...
				handled = false ;
			}

			break ;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false ;
			break ;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false ;
			break ;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true ;

			break ;

		case R.id.stop:
			if(null != audioService)
			{
				// Stop the audio service
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}

			handled = true ;
			break ;

		case R.id.refresh:
			// The scroll position is saved first so refreshPlaylistView can scroll back once the
			// expanded list arrives.
			saveListPosition();

			expandPlaylist();

			// Analytics tracking

			Audio603928.getEventName();
			getString(R.string.Audio603928_activity_title);
			Analytics.logEvent(sectionName, "Refresh", "Audio603928");

			handled = true ;
			break ;

		case R.id.share:
			{
				// Get a description of the current track for sharing

				String msg = "";

				// Share text comes from the prepared service first, then the local current item,
				// then a generic label. For example, now-playing "Song" from a remote item gives
				// the listening_to text for "Song", a space, then the item's uri.
				if((audioService != null) && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						msg = getString(R.string.listening_to, title);
					}

					// Attach the URL, if any
					AudioItem currentItem = audioService.getCurrentItem();
					if((currentItem != null) && currentItem.isRemote())
					{
						if(msg.length() > 0)
						{
							msg += " ";
						}

						msg += currentItem.uri;
					}
				}
				else if((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// Get a description of the current track
					msg = this.describeTrack(playlist.getCurrentItem());
				}

				// Falls back to a label built from selectedIndex when neither source produced
				// text.
				if(msg.length() == 0)
				{
					msg = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
				}

				// Share this with the user
				Intent i = new Intent(Intent.ACTION_SEND);
		        i.setType("text/plain");
		        i.putExtra(Intent.EXTRA_TEXT, msg);
		        startActivity(i);
			}
	
			handled = true ;
			break ;
			
		default:
			// Let the super implementation handle the menu event...
			
			handled = false ;
			break;
		}
		
		if(!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Attaches a PlaylistAdapter on first use and later only swaps its playlist, then scrolls to
	 * the saved position. A pending auto-play runs only if the service is stopped, or paused on
	 * another list: autoPlayTrack 3 while the service plays this list plays nothing, yet the
	 * request is still cleared.
	 */
	private void refreshPlaylistView()
	{
		if(null == recyclerView)
		{
			return;
		}

		if(null == recyclerView.getAdapter())
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603928));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(playlistAdapter != null)
			{
				// Notify the adapter that the views may have changed
				playlistAdapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();

		// A play request may have been pending; if so, play the specified track and clear the pending status
		if((playlist != null) && (audioService != null))
		{
			if(autoPlayTrack >= 0)
			{
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isSameList))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if(autoPlayPending)
			{
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isSameList))
				{
					// Play track 0

					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	// Loads a saved playlist, if it is not older than the given age
	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager service reads the named JSON file and answers with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED; maxAgeMillis is passed through as its age limit.
		Intent loadIntent = new Intent("com.mivorio.dev528355.app507036.Audio603928.PlaylistManager.action.LOAD", null, this, Audio603928_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603928_playlist.json");
		loadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(loadIntent);
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, and
	 * onContextItemSelected reads both back. Groups used here: 6 track info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if((playlist == null) || !playlist.isValidIndex(position))
		{
			// Nothing to populate
			return;
		}

		// Set a header title showing the selected track
		AudioItem selectedItem = playlist.getItem(position);

		// If the user selected a valid item, add a track info option for it
		if(selectedItem != null)
		{
			menu.setHeaderTitle(selectedItem.title);

			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Add sub-menu options
		if(ringtoneMenuEnabled && hasTelephony())
		{
			// The ringtone entry also needs a phone radio, as hasTelephony reports it.
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if(notificationMenuEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if(alarmMenuEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if(shareContextEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if(position < 0)
		{
			return;
		}

		playTrack(position);

		// Analytics tracking

		Audio603928.getEventName();
		getString(R.string.Audio603928_activity_title);
		Analytics.logEvent(sectionName, "Play", "Audio603928");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
    	super.onPause();
    	
		// Save information about what is playing
		saveListPosition();

		// Cleared here; onRetainCustomNonConfigurationInstance sets it again when the activity is
		// kept across a configuration change.
		retainingConfig = false;
	}
	
	/**
	 * The playlist is registered with the manager before the service starts, so the SAVE action
	 * writes this instance to the named file.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev528355.app507036.Audio603928.PlaylistManager.action.SAVE", null, this, Audio603928_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603928_playlist.json");

		Audio603928_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if(!serviceBound && !serviceBindPending)
		{
			// serviceBindPending blocks a second bind between bindService and onServiceConnected;
			// onStop clears both flags after unbinding.
			serviceBindPending = true;

			Intent startIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the local broadcast receivers

		if(audioServiceReceiver == null)
		{
			// Each receiver is registered only when its field is null, and its filter lists
			// exactly the actions its onReceive handles.
			IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603928.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev528355.app507036.Audio603928.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev528355.app507036.Audio603928.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev528355.app507036.Audio603928.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev528355.app507036.Audio603928.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the bind completes; onServiceConnected calls refreshPlaybackUi again once
		// the service is known.
		refreshPlaybackUi();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Save the expandable playlist to disk
		
		if(playlistExpandable)
		{
			// An expandable playlist is saved on stop unless the manager is already saving or
			// expanding.
			boolean savePlaylist = !Audio603928_PlaylistManager.isSavingOrExpanding(this);
			if(savePlaylist)
			{
				savePlaylist();
			}
		}

		// Close the cache sync task if it is busy...
		if(cacheTask != null)
		{
			// cancel(true) may interrupt the background thread, and CacheSyncTask also checks
			// isCancelled between items.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinding pairs with the binds in onStart, and the flags reset so the next onStart binds
		// again.
		if(serviceBound)
		{
			this.unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheServiceBound)
		{
			this.unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		
		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null ;
		
		stopRefreshSpinner();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		// Do nothing
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Stops the info lookup and the blinker before the base class tears down, and clears
	 * audioService so callbacks that check it, such as progressUpdater, stop touching the service.
	 */
	@Override
	public void onDestroy()
	{
		// Ensure that the track info task gets canceled
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		if(blinker != null)
		{
			blinker.stop();
		}

		pendingInfoItem = null;
		
		audioService = null;

		// Call the superclass
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// The parcelled pending item lets onCreate treat the lookup as still pending after
		// recreation.
		if(pendingInfoItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

		bundle.putString("LastBad7Html", lastHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while dialog 2 is showing; otherwise no
		// TrackInfoScrollY entry is written.
		if(showingTrackInfo && (trackInfoView != null))
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if(scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();

				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackTitle);
		bundle.putString("TrackInfoAlbum", trackAlbum);
		bundle.putString("TrackInfoArtist", trackArtist);
		bundle.putString("TrackInfoYear", trackYear);
		bundle.putString("TrackInfoShoutcast", trackShoutcast);
		bundle.putString("TrackInfoDescription", trackDescription);

		// Save the progress indicator state
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);

		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * For an expandable playlist the manager's stored status picks the step: EXPANDED re-runs the
	 * expansion, SAVED reloads the file with the 24-hour age limit, and any other status leaves
	 * the current list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdLoader.reset();
			
			PlaylistStatus status = Audio603928_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if(status == PlaylistStatus.SAVED)
			{
				// Display the saved playlist
				
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Receives the result of a lookup; the dialog work is posted to handler rather than done in
	 * the caller. It closes progress dialog 3, fills the track fields and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		trackInfoTask = null;
		pendingInfoItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio603928.this.removeDialog(3);

					final String shoutcast;

					// Real metadata, neither null nor the object TrackInfo2.empty() returns, adds
					// the song title below the item title and a five-line status block. Title
					// "Radio" with song "Tune" gives "Radio", two line separators, then "Tune"; an
					// empty song title leaves "Radio" alone.
					if((info != null) && (info != TrackInfo2.empty()))
					{
						String eol = System.getProperty("line.separator");
						trackTitle = (info.getSongTitle().length() > 0) ? item.title + eol + eol + info.getSongTitle() : item.title;

						// Complete the shoutcast string

						StringBuilder sb = new StringBuilder();
						// Any nonzero status reads as online and zero as offline.
						sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(eol);
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						sb.append(eol);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(eol);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(eol);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));

						shoutcast = sb.toString();
					}
					else
					{
						// Show the title only
						trackTitle = item.title;
						shoutcast = "";
					}

					trackShoutcast = shoutcast;
					// This path carries no artist, album or year, so onPrepareDialog hides those
					// sections.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;

					// showingTrackInfo has to be set before showDialog, because onPrepareDialog(2)
					// returns early while it is false.
					showingTrackInfo = true;
					showDialog(2);

					isDifferentHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null uri that differs from lastHtml, including when lastHtml is null; a null
	 * uri gives false.
	 */
	private boolean isDifferentHtml(String toCompare)
	{
		return ((toCompare != null) && !toCompare.equals(lastHtml));
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is an indeterminate progress dialog for the lookup;
	 * any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	 {
		Dialog dialog;
		
		switch(id)
		{
		case 2:
			
		    // Track Info
			
		    LayoutInflater inflater = LayoutInflater.from(this);
		    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

		    AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
		    builder.setCancelable(true) ;
		    builder.setView(trackInfoView) ;

		    // OK and cancel both clear showingTrackInfo, so a later save or onPrepareDialog does
		    // not treat the dialog as open.
		    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) {
		               // User clicked OK button
		   	    	   showingTrackInfo = false;
		           }
		       });

		    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    	
		               // User cancelled the dialog
		   	    	   
		    	@Override
		    	public void onCancel(DialogInterface dialog)
		    	{
		   	    	showingTrackInfo = false;
		           }
		       });

		       // Create the AlertDialog object and return it
		       dialog = builder.create();
		       break;
			
		case 3:
			
			// Getting Track Info
			
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;
        	progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
               // User cancelled the dialog
				
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the wait stops the lookup and forgets its item, so it no longer
					// counts as pending and is not saved.
					if(trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingInfoItem = null;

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
	
	/**
	 * Runs each time a managed dialog is shown: for 2 it fills the views, for 3 it starts the
	 * lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{	
		super.onPrepareDialog(id, dialog);
		
		TextView tv;
		
		switch(id)
		{
		case 2:
			
		    // Track Info
			
			if(!showingTrackInfo || (trackInfoView == null))
			{
				// Without an open info state or an inflated view there is nothing to fill.
				return;
			}

			// Set the messages
			
			tv = (TextView) trackInfoView.findViewById(R.id.title_text) ;
			// A missing title shows track_has_no_title. Each section after it (artist, album,
			// year, stream status, description) shows its heading, divider and text only when its
			// string is non-empty, and hides all three otherwise.
			if(tv != null)
			{
				tv.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
			}
			
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView) trackInfoView.findViewById(R.id.artist_text) ;
			if((trackArtist != null) && (trackArtist.length() > 0))
			{
				if(heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}

				if(line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				
				if(tv != null)
				{
					tv.setText(trackArtist);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(heading != null)
				{
					heading.setVisibility(View.GONE);
				}

				if(line != null)
				{
					line.setVisibility(View.GONE);
				}
				
				if(tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView) trackInfoView.findViewById(R.id.album_text) ;
			if((trackAlbum != null) && (trackAlbum.length() > 0))
			{
				if(heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}

				if(line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				
				if(tv != null)
				{
					tv.setText(trackAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(heading != null)
				{
					heading.setVisibility(View.GONE);
				}

				if(line != null)
				{
					line.setVisibility(View.GONE);
				}
				
				if(tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView) trackInfoView.findViewById(R.id.year_text) ;
			if((trackYear != null) && (trackYear.length() > 0))
			{
				if(heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}

				if(line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				
				if(tv != null)
				{
					tv.setText(trackYear);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(heading != null)
				{
					heading.setVisibility(View.GONE);
				}

				if(line != null)
				{
					line.setVisibility(View.GONE);
				}
				
				if(tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text) ;
			if((trackShoutcast != null) && (trackShoutcast.length() > 0))
			{
				if(heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}

				if(line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				
				if(tv != null)
				{
					tv.setText(trackShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(heading != null)
				{
					heading.setVisibility(View.GONE);
				}

				if(line != null)
				{
					line.setVisibility(View.GONE);
				}
				
				if(tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView) trackInfoView.findViewById(R.id.description_text) ;
			if((trackDescription != null) && (trackDescription.length() > 0))
			{
				if(heading != null)
				{
					heading.setVisibility(View.VISIBLE);
				}

				if(line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				
				if(tv != null)
				{
					tv.setText(trackDescription);
					tv.setVisibility(View.VISIBLE);
					
					// Scroll to the last spot

					final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					// The scroll is posted so it runs after the new description text has been
					// applied to the view.
					if(scroller != null)
					{
						scroller.post(new Runnable()
					    {
	                        @Override
	                        public void run() {
	                            scroller.scrollTo(0, trackInfoScrollY);
	                        }
	                    });
					}
				}
			}
			else
			{
				if(heading != null)
				{
					heading.setVisibility(View.GONE);
				}

				if(line != null)
				{
					line.setVisibility(View.GONE);
				}
				
				if(tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}
			break;

		// Getting Track Info
			
		case 3:
		{
			final AudioItem item = pendingInfoItem;
			
			// Showing dialog 3 without a pending item posts a failure toast and starts nothing.
			if(null == item)
			{
				if(null != handler)
				{
					handler.post(new Audio603928TrackInfoFailureToast(this));
				}
				
				return;
			}
			
			if(item.type.isLiveStream())
			{
				// A live stream whose uri differs from lastHtml gets a network StreamInfoTask; the
				// same uri skips the lookup and shows the title with an empty status block.
				boolean newHtml = isDifferentHtml(item.uri);
				if(newHtml)
				{
					pendingInfoItem = item;
					
					StreamInfoTask task = new StreamInfoTask(new Audio603928StreamInfoListener(this, item));
					trackInfoTask = task;
					task.execute(new String[]{ item.uri });
					return;
				}
				else
				{
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
			}

			// The item is not live; read its information
			
            pendingInfoItem = item;

			TrackInfoListener callback = new Audio603928FileTrackInfoListener(this, item);
            
			// Assets are opened relative to the playlist folder: folder "music" and uri "a.mp3"
			// give "music/a.mp3", while a null or empty folder uses the uri alone. Other items go
			// to a FileInfoTask with their uri.
			if(item.isAsset())
			{
				AssetInfoTask task = new AssetInfoTask(callback);
				trackInfoTask = task;
				try
				{
					String filePath = item.uri;
					String dirName = playlist != null ? playlist.folder : null;
					String assetPath;
					if((dirName == null) || "".equals(dirName))
					{
						assetPath = filePath;
					}
					else
					{
						assetPath = dirName + "/" + filePath;
					}
					
					AssetFileDescriptor afd = getAssets().openFd(assetPath);
					task.execute(new AssetFileDescriptor[]{ afd });
					return;
				}
				catch(IOException ioe)
				{
					// If the asset cannot be opened, the lookup is abandoned and a fallback
					// runnable for the item is posted instead.
					ioe.printStackTrace();
					
					trackInfoTask = null;
					pendingInfoItem = null;
					
					if(handler != null)
					{
						handler.post(new Audio603928FallbackTrackInfoRunnable(this, item));
					}
					
					return;
				}
			}
			else
			{
				FileInfoTask task = new FileInfoTask(callback);
				trackInfoTask = task;
				task.execute(new String[]{ item.uri });
				return;
			}
		}
			
		default:
			break;
		}
	}

	/**
	 * Results for codes 1 to 3 retry with the remembered track index; an empty results array, as
	 * on a cancelled request, does nothing. The pending request is reset to -1 in every case
	 * afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, final String permissions[], final int[] results)
	{
		switch(requestCode)
		{
			case REQUEST_SET_RINGTONE_PERMISSION:
				// If request is cancelled, the result arrays are empty.
				if((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Retry writing the sound to disk as a ringtone
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case REQUEST_SET_NOTIFICATION_PERMISSION:
				// If request is cancelled, the result arrays are empty.
				if((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Retry writing the sound to disk as a notification
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case REQUEST_SET_ALARM_PERMISSION:
				// If request is cancelled, the result arrays are empty.
				if((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Retry writing the sound to disk as an alarm
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}

		pendingRequestType = -1 ;
		pendingTrackIndex = -1 ;
	}

    /**
     * Play gives the service this playlist and its current index, or 0 when there is no playlist.
     * Previous and next go to the service while it plays this list, and otherwise only move the
     * local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        // Handle clicks for all the music controls at the bottom of
        // the display.
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play from our playlist
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                // Analytics tracking

                Audio603928.getEventName();
                getString(R.string.Audio603928_activity_title);
                Analytics.logEvent(sectionName, "Play", "Audio603928");
            }
        }

        else if (id == R.id.pause) {
            if (null != audioService)
            {
                // Create a pause request for the audio service
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }

        else if (id == R.id.stop) {
            if (null != audioService)
            {
                // Stop the audio service
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }

        else if (id == R.id.prev) {
            if (isPlaylistActive())
            {
                // Create a prev intent for the audio player
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                if (null != playlist)
                {
                    // Update the local playlist
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter() ;

                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.next) {
            if (isPlaylistActive())
            {
                // Create a next intent for the audio player
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if (null != playlist)
                {
                    // Update the local playlist, which is shared by the list view
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Refresh the list view with the new currently playing item
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                String onMsg = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, onMsg);
            }
            else
            {
                String offMsg = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, offMsg);
            }
        }

        else if (id == R.id.indicator_repeat)
        {

            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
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

    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect; serviceBindPending
     * covers the gap after bindService returns.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Once bound, the connection redraws the bar, restarts blinking if paused, reconciles the two
     * playlists, consumes any pending auto-play and shows the stored shuffle and repeat modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to the audio service; get its instance

            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service; the code below checks the result for
            // null before using it.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null)
            {
                if(isPlaylistActive())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }

            if((playlist != null) && (audioService != null))
            {
                Playlist p = audioService.getPlaylist();
                // A service with no queue or an empty one takes this playlist. If it already plays
                // the same playlist, its instance replaces the local one and the adapter switches
                // to it, so both work on one object.
                if((p == null) || (p.size() == 0))
                {
                    // The service has no playlist; give it ours
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if(playlist.isSamePlaylist(p))
                {
                    // The service already holds our playlist; use its instance

                    playlist = p;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    // Tell the list view to refresh

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(null != adapter)
                    {
                        adapter.setPlaylist(p);
                    }
                }

                // Should we start playback automatically?

                if(autoPlayTrack >= 0)
                {
                    // Yes, play the requested track
                    playTrack(autoPlayTrack);
                    // Unlike refreshPlaylistView, this path plays the requested track without
                    // checking the service's current state.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                {
                    if(autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Fetch and show the shuffle and repeat modes

            Playlist.ShuffleMode sm = getShuffleMode();
            updateShuffleIcon(sm);

            Playlist.RepeatMode rm = getRepeatMode();
            updateRepeatIcon(rm);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // The shared cache file is selected first and this screen's cache file is merged into
            // it afterwards.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio603928_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Moves the local current index first, then plays only if the adapter has an item at that
     * index and a service exists. If not bound, a bind with the same intent starts and the UI
     * refresh waits for onServiceConnected.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null)
        {
            item = adapter.getItem(index);
        }

        if((item != null) && (audioService != null))
        {
            // Play from our playlist
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
            startService(playIntent);

            // We're playing a different track; the track view needs to be updated.
            trackTitleView = null;

            if(!serviceBound)
            {
                // Bind to the audio service

                serviceBindPending = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // trackTitleView was nulled above, so this refresh rewrites the title for the new
            // track.
            refreshPlaybackUi();
        }
    }

    /**
     * Brings the bar into line with the service. Without a service, or while it plays another
     * list, everything resets to no_track and 0:00; otherwise the bar is enabled and, if prepared,
     * its max, position, total time and title are read and progressUpdater is scheduled while
     * playing. A -1 position or duration shows 0:00.
     */
    private void refreshPlaybackUi()
    {
        // The bar is looked up on each call because onStop nulls the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null)
        {
            if((audioService == null) || !isPlaylistActive())
            {

                // No audio player, reset the user interface.

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                // Set the max time
                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when the view is not cached yet or the status is
                    // null or no_track, so an error message set by the receiver stays visible.
                    if((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Initialize the seekbar to the current position
                    int position = audioService.getCurrentPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

                    if(audioService.isPlaying())
                    {
                        // Start the timer if we're already playing

                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Setup the seek bar callbacks
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; progress set by code also arrives here with
                        // fromUser false and is ignored. Seeking is sent only while this list is
                        // active, but the time text follows the drag whenever a service exists.
                        if(fromUser)
                        {
                            // The user seeked to a new position
                            if(audioService != null)
                            {
                                if(isPlaylistActive())
                                {
                                    // The playlist is ours.  Change the position in the audio service
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                };

                seekBar.setOnSeekBarChangeListener(listener);

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while playing this list: playing true with another screen's playlist
        // still shows play.
        boolean playingThisList = playing && isPlaylistActive() ;

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playingThisList)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playingThisList)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffles the local playlist, then the service queue only when its order differs from the
     * local one, so a queue already in the local order is left as is. The mode is persisted under
     * PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback)
    {
        // Update the local playlist object

        if (null != playlist)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Update the service, if there is one

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (null != servicePlaylist)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The playlist might be a different one...

                boolean differentList = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (differentList)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences settings = getPlayerPrefs() ;
        if (null != settings)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());

                // commit writes synchronously before returning.
                editor.commit();
            }
        }

        if (null != feedback && feedback.length() > 0)
        {
            showToast(feedback);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (null == shuffleButton)
        {
            return;
        }

        // SEQUENTIAL and any other mode show the plain shuffle icon in the accent color; SHUFFLE
        // keeps the drawable and switches to the primary color.
        switch (mode)
        {
            case SEQUENTIAL:
            {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case SHUFFLE:
            {
                shuffleButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default:
            {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, persists it under
     * REPEAT_MODE and shows any non-empty feedback.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback)
    {
        // Update the audio service

        if (null != audioService)
        {
            audioService.setRepeatMode(mode);
        }

        if (null != playlist)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getPlayerPrefs();
        if (null != settings)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();
            }
        }

        if (null != feedback && feedback.length() > 0)
        {
            showToast(feedback);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);

        if (null == repeatBtn)
        {
            return;
        }

        // ONE_TRACK uses the repeat-one drawable and the others the plain repeat drawable;
        // ONE_TRACK and ALL_TRACKS end up tinted with the primary color, OFF and others with the
        // accent color.
        switch (mode)
        {
            case OFF:
            {
                repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatBtn.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ONE_TRACK:
            {
                repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatBtn.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case ALL_TRACKS:
            {
                repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                repeatBtn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                repeatBtn.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default:
            {
                repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                repeatBtn.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Updates position and elapsed time, then reposts itself 1000 ms later only while the service
     * is playing, so the loop ends by itself on pause or stop. It also ends when seekBar is null,
     * as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    // Manage the blinking time indicator

    private boolean labelVisible = false;
    /**
     * Each tick flips the elapsed-time label: with labelVisible false, the first tick hides it and
     * the next shows it again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Toggle the visibility of the time indicator

                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);

                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Acts only once currentTimeView has been found, and then leaves the label visible.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        String eventName = ("Audio" + "_event").toLowerCase();
        return eventName;
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view cannot be found, so the saved state and the
        // title checks stay in step.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ;
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resid ;
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resid = R.string.ringtone ;
				break ;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resid = R.string.notification_sound ;
				break ;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				resid = R.string.alarm_sound ;
				break ;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type)) ;
			}
		}

		return getString(resid);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index with an item,
	 * not a live stream, and for ringtones a phone radio. Each failed check shows a long toast;
	 * when all pass, SetRingtoneService receives the item, folder and type.
	 */
	private void startSetRingtoneService(int index, int type)
	{
		if(isExternalStorageMounted())
		{
			AudioItem item ;
			if(null != playlist)
			{
				if(playlist.isValidIndex(index))
				{
					item = playlist.getItem(index) ;
				}
				else
				{
					item = null ;
				}

				if(null != item)
				{
					if(item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)) ;
						Toast.makeText(this, message, Toast.LENGTH_LONG).show() ;
					}
					else
					{
						if((type != RingtoneManager.TYPE_RINGTONE) || hasTelephony())
						{
							Intent intent = new Intent(this, SetRingtoneService.class) ;

							intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item) ;
							intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder) ;
							intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type) ;
							startService(intent) ;
						}
						else
						{
							String message = getString(R.string.unable_to_set_ringtone_on_wifi) ;
							Toast.makeText(this, message, Toast.LENGTH_LONG).show() ;
						}
					}
				}
				else
				{
					String message = getString(R.string.error_could_not_get_selected_item) ;
					Toast.makeText(this, message, Toast.LENGTH_LONG).show() ;
				}
			}
			else
			{
				String message = getString(R.string.error_no_playlist) ;
				Toast.makeText(this, message, Toast.LENGTH_LONG).show() ;
			}
		}
		else
		{
			// No external storage, cannot set sound type
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)) ;
			Toast.makeText(this, message, Toast.LENGTH_LONG).show() ;
		}
	}

	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev528355.app507036.Audio603928.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio603928_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this) ;

		expander.name = "Audio603928/playlist_52";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();

		// A playlist with this screen's name, source, modes and owner is registered as the
		// manager's current playlist before the expand request is sent; the result comes back as
		// PLAYLIST_EXPANDED or ERROR.
		Audio603928_PlaylistManager.setCurrentPlaylist(expander.build());

		// Now expand the playlist on the service asynchronously

		expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603928_track_files);
		expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603928_track_titles);
		expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603928_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603928_track_types);
		expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603928_playlist.json") ;

		// This flag is why the PLAYLIST_EXPANDED handler does not save.
		expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshSpinner();
	}

	/**
	 * Without the menu item yet, the request is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		if(refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if(refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The menu item's id is the row position set by onCreateItemContextMenu; NO_POSITION goes to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Ignore the event if it has no list position
		int index = item.getItemId();
		if(index == RecyclerView.NO_POSITION)
		{
			return super.onContextItemSelected(item);
		}

		// Track info is handled here
		int group = item.getGroupId();
		// Group 6 stores the item and shows dialog 3, whose onPrepareDialog starts the lookup.
		if(group == 6)
		{
			// Get details of the selected item
			if(playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(index);
				if(selectedItem != null)
				{
					pendingInfoItem = selectedItem;
					showDialog(3);
				}
			}

			return true;
		}

		Intent intent = null;

		// Assume we're working with the selected track
		switch(group)
		{
			// Set as ringtone
			case 1:
				if(ringtoneMenuEnabled)
				{
					// Setting a sound needs two grants: write-settings first, through a system
					// screen whose result returns in onActivityResult, then storage, through
					// requestStoragePermission.
					if(canWriteSettings())
					{
						requestStoragePermission(REQUEST_SET_RINGTONE_PERMISSION, index);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE_PERMISSION, index);
					}
				}

				break;

			// Set as notification sound
			case 2:
				if(notificationMenuEnabled)
				{
					if(canWriteSettings())
					{
						requestStoragePermission(REQUEST_SET_NOTIFICATION_PERMISSION, index);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_PERMISSION, index);
					}
				}

				break;

			// Set as alarm sound
			case 3:
				if(alarmMenuEnabled)
				{
					if(canWriteSettings())
					{
						requestStoragePermission(REQUEST_SET_ALARM_PERMISSION, index);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_SET_ALARM_PERMISSION, index);
					}
				}

				break;

			// Share the selected item
			case 4:
				if(shareContextEnabled)
				{
					String msg = "";

					if(playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
						if(selectedItem != null)
						{
							msg = describeTrack(selectedItem);
							if(msg.length() == 0)
							{
								msg = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else
						{
							// Couldn't get the selected item
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// No playlist...
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(intent != null)
					{
						startActivity(intent);
					}
				}

				break;

			// Download the selected item and play it when done
			case 11:
				// Group 11 builds a play intent for this row and playlist, with a pending reload
				// of the saved playlist file, and wraps it in a PendingIntent for the cache
				// service to fire after the download. Each PendingIntent gets a new IdGenerator
				// request code, so they do not match and replace one another.
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					if((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
					{
						int newId = IdGenerator.next();
						boolean cancelCurrent = false;

						Playlist list = playlist;
						String name = selectedItem.title;

						Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
						if(list != null)
						{
							playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", list.id);
						}

						playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio603928_PlaylistManager.getActionPrefix());
						if((name != null) && !name.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", name);
						}

						Intent loadIntent = Audio603928_PlaylistManager.createLoadIntent(this, "Audio603928_playlist.json");
						playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(this, newId, playIntent, 0);

						if(autoPlayIntent != null)
						{
							// A bound cache service gets a direct call; otherwise the same
							// download is requested with a start-service intent.
							if(audioCacheService != null)
							{
								// The audio cache service is online; let it manage the download that will trigger playback on the audio service
								audioCacheService.download(selectedItem.uri, cancelCurrent, true, autoPlayIntent);
							}
							else
							{
								// Order up the downloading and playing...
								intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}

							// Analytics tracking
							Audio603928.getEventName();
							getString(R.string.Audio603928_activity_title);
							Analytics.logEvent(sectionName, "Play", "Audio603928");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Download the selected item
			case 12:
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					if((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
					{
						// Group 12 downloads without playing; groups 11 and 12 skip items that are
						// not cacheable or are live streams.
						if(audioCacheService != null)
						{
							audioCacheService.startDownload(selectedItem.uri);
						}
						else
						{
							intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancel the download
			case 13:
				// Group 13 cancels only through a bound cache service.
				if((playlist != null) && (audioCacheService != null))
				{
					AudioItem selectedItem = playlist.getItem(index);
					if(selectedItem != null)
					{
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}

				break;

			// Start playing the selected item
			case 14:
			// Groups 14 and 15 both play the row.
			case 15:
				playTrack(index);

				// Analytics tracking

				Audio603928.getEventName();
				getString(R.string.Audio603928_activity_title);
				Analytics.logEvent(sectionName, "Play", "Audio603928");

				break;

			// Pause the selected item
			case 16:
			{
				// Pause the service if it is playing something from our list
				if((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			// Stop the selected item
			case 17:
				// Stop the service if it is playing something from our list
				if((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;

			// Reset the playback position
			case 18:
			{
				// Group 18 rewinds the service when this row is playing from this list, and stores
				// position 0 for the row's uri whenever a cache service is bound; the list redraws
				// only if one of these happened.
				if((audioService != null) && (playlist != null))
				{
					boolean didChange = false;
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if(audioCacheService != null)
						{
							audioCacheService.setPosition(playlist.getUri(index), 0);
						}

						didChange = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setPosition(playlist.getUri(index), 0);

						didChange = true;
					}

					// Update the list
					if(didChange)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			// Remove the selected item from the cache
			case 19:
				// Group 19 deletes the cache entry directly, or with a DELETE intent when the
				// cache service is not bound.
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					if(selectedItem != null)
					{
						if(audioCacheService != null)
						{
							audioCacheService.deleteCacheEntry(selectedItem.uri);
						}
						else
						{
							intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", selectedItem.uri);
							startService(intent);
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
	 * One listener serves both buttons and tells them apart by which.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Remembers the request, then writes at once if storage permission is already held; otherwise
	 * it asks, first showing an explanation when the system recommends one. The answer arrives in
	 * onRequestPermissionsResult with requestType as its code.
	 */
	private void requestStoragePermission(final int requestType, int index)
	{
		// Set up for the callback
		pendingRequestType = requestType;
		pendingTrackIndex = index ;

		// Check if the app is allowed to write external storage
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			boolean explainWhy = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ;
			if(explainWhy)
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									switch(which)
									{
										case DialogInterface.BUTTON_POSITIVE:
											// pendingRequestType is read when the button is
											// pressed, so it names the request that opened this
											// dialog.
											ActivityCompat.requestPermissions(Audio603928.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
											break;

										case DialogInterface.BUTTON_NEGATIVE:
										default:
											// Cancel the pending request
											pendingRequestType = -1 ;
											pendingTrackIndex = -1 ;
											break;
									}
								}
							},
							new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									// Cancel the pending request
									pendingRequestType = -1 ;
									pendingTrackIndex = -1 ;
								}
							}
						) ;
			}
			else
			{
				// No need to explain.  Proceed to ask the user for permission..
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		}
		else
		{
			// We have permission, go ahead and write the sound to the appropriate dir
			switch(requestType)
			{
				case REQUEST_SET_RINGTONE_PERMISSION:
					startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_SET_NOTIFICATION_PERMISSION:
					startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_SET_ALARM_PERMISSION:
					startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestType = -1 ;
			pendingTrackIndex = -1 ;
		}
	}

	/**
	 * Confirms with the user, then opens the system write-settings screen for this package;
	 * onActivityResult continues with the storage step.
	 */
	private void requestWriteSettingsPermission(final int requestType, int index)
	{
		// Set up for the callback
		pendingRequestType = requestType;
		pendingTrackIndex = index ;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Open the system screen for the write settings permission
							Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							request.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
							startActivityForResult(request, REQUEST_WRITE_SETTINGS_PERMISSION);

							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancel the pending request
							pendingRequestType = -1 ;
							pendingTrackIndex = -1 ;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancel the pending request
					pendingRequestType = -1 ;
					pendingTrackIndex = -1 ;
				}
			}
		) ;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case REQUEST_WRITE_SETTINGS_PERMISSION:
			{
				if(canWriteSettings())
				{
					// We have permission, so continue with our pending request...

					if((pendingRequestType != -1) && (pendingTrackIndex != -1))
					{
						// With write access granted, the remembered request moves on to the
						// storage permission step.
						requestStoragePermission(pendingRequestType, pendingTrackIndex);
					}
				}
				else
				{
					// No permission; we can't do anything, so we'll cancel the request
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}

				break;
			}

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Write-settings is a runtime grant from Android M on; below that this returns true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;
		final int sdkVersion = Build.VERSION.SDK_INT;

		if(sdkVersion >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		else
		{
			canWrite = true;
		}

		return canWrite;
	}

	private boolean hasTelephony()
	{
		// Check the phone radio

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// none.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
	 * current index, in this activity's private preferences.
	 */
	private void saveListPosition()
	{
		if(null != layoutManager)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(-1 == index)
			{
				index = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if(settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", index);

					if(null != playlist)
					{
						editor.putString("playerState", playlist.playerState.name()) ;
						editor.putInt("currentTrack", playlist.getCurrentIndex()) ;
					}

					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition()
	{
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if(settings != null)
		{
			// Scrolls to the saved row, or 0 when nothing was saved.
			int pos = settings.getInt("listIndex", 0);

			if(null != layoutManager)
			{
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	/**
	 * The primary icon color comes from the given contrast color, or with -1 from the toolbar
	 * theme's text color; the accent is the theme's secondary text color with primary as fallback.
	 * Play, pause, previous, next and the time and title texts get the primary color, shuffle and
	 * repeat the accent.
	 */
	private void applyTheme(int contrastColor)
	{
		Context contextThemeWrapper ;
		int themeResource ;

		// Update the colors:

		// Toolbar
		if(contrastColor == -1)
		{
			// Use the theme's contrast color
			themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeResource != 0)
			{
				contextThemeWrapper = ThemeUtils.createThemedContext(this, themeResource) ;
				this.primaryIconColor = ThemeUtils.getTextColor(contextThemeWrapper);
			}
		}
		else
		{
			// Use the given contrast color
			this.primaryIconColor = contrastColor;
		}

		// The accent color defaults to the primary icon color
		this.accentIconColor = primaryIconColor ;

		themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(themeResource != 0)
		{
			contextThemeWrapper = ThemeUtils.createThemedContext(this, themeResource);
			this.accentIconColor = ThemeUtils.getSecondaryTextColor(contextThemeWrapper, primaryIconColor);
		}

		// Music controls

		// Play button
		ImageView btn;

		btn = (ImageView) findViewById(R.id.play);
		if(btn != null)
		{
			btn.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}		

		// Pause button
		btn = (ImageView) findViewById(R.id.pause);
		if(btn != null)
		{
			btn.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Track Title
		TextView tv = (TextView) findViewById(R.id.track_title);
		if(tv != null)
		{
			tv.setTextColor(primaryIconColor);
		}

		// Current Time
		tv = (TextView) findViewById(R.id.time_current) ;
		if(tv != null)
		{
			tv.setTextColor(primaryIconColor);
		}

		// Prev
		btn = (ImageView) findViewById(R.id.prev);
		if(btn != null)
		{
			btn.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Next
		btn = (ImageView) findViewById(R.id.next);
		if(btn != null)
		{
			btn.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle
		btn = (ImageView) findViewById(R.id.indicator_shuffle);
		if(btn != null)
		{
			btn.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Repeat
		btn = (ImageView) findViewById(R.id.indicator_repeat);
		if(btn != null)
		{
			btn.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Total Time
		tv = (TextView) findViewById(R.id.time_total);
		if(tv != null)
		{
			tv.setTextColor(primaryIconColor);
		}
	}

	/**
	 * Player settings file, separate from the getPreferences file that holds the list position.
	 */
	private SharedPreferences getPlayerPrefs()
	{
		return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", MODE_PRIVATE) ;
	}

	/** Returns the shuffle mode from the preferences, the playlist or the service */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Always load the mode from the preferences, if possible
		Playlist.ShuffleMode mode = loadShuffleMode();

		// No preferences.
		if(mode == null)
		{
			// loadShuffleMode returns SEQUENTIAL when the key is absent, so these fallbacks apply
			// only when no preferences object is available.
			if(playlist != null)
			{
				mode = playlist.shuffleMode ;
			}
			else if(audioService != null)
			{
				mode = audioService.getShuffleMode() ;
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode ;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences settings = getPlayerPrefs();
		// valueOf throws if the stored name is not a ShuffleMode constant.
		Playlist.ShuffleMode mode = (settings != null) ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null ;
		return mode;
	}

	/** Returns the repeat mode from the preferences, the playlist or the service */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Always load the mode from the preferences, if possible
		Playlist.RepeatMode mode = loadRepeatMode();
		// As with shuffle, loadRepeatMode returns OFF when the key is absent, so this branch runs
		// only without a preferences object.
		if(mode == null)
		{
			// No preferences; use the current mode
			if(playlist != null)
			{
				mode = playlist.repeatMode ;
			}
			else if(audioService != null)
			{
				mode = audioService.getRepeatMode() ;
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode ;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences settings = getPlayerPrefs();
		// valueOf throws if the stored name is not a RepeatMode constant.
		Playlist.RepeatMode mode = (settings != null) ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null ;
		return mode ;
	}

	/** Returns true if the player is controlling our playlist */
	private boolean isPlaylistActive()
	{
		boolean same = ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
		return same ;
	}

	/**
	 * Builds "title (album, artist, year)" from the parts present, then appends the uri for remote
	 * items: title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)". A
	 * missing title falls back to the uri alone, and the result is wrapped in the listening_to
	 * string.
	 */
	private String describeTrack(AudioItem item)
	{
		String trackInfo = "";
		if(item != null)
		{
			String title = item.title;
			if((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if(hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if(hasAlbum)
					{
						title += album;

						if(hasArtist)
						{
							title += ", " + artist;
						}

						if(hasYear)
						{
							title += ", " + year;
						}
					}
					else if(hasArtist)
					{
						title += artist;

						if(hasYear)
						{
							title += ", " + year;
						}
					}
					else if(hasYear)
					{
						title += year;
					}

					title += ")";
				}

				// Attach the URL, if any
				if(item.isRemote())
				{
					trackInfo = ((title.length() > 0) ? title + " " : title) + item.uri;
				}
				else
				{
					trackInfo = title;
				}
			}
			else if((item.uri != null) && (item.uri.length() > 0))
			{
				trackInfo = item.uri;
			}
		}

		return getString(R.string.listening_to, trackInfo);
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
		pendingInfoItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
	 */
	void updateTrackLabels() {
		removeDialog(2);
	}
}
