/*
 * Runs an Android screen that lists a fixed set of audio tracks and plays them through a bound
 * AudioService. The playlist comes from resource arrays, built directly in onCreate or by
 * Audio603811_PlaylistManager, which loads a saved JSON copy or expands the tracks and answers by
 * local broadcast to PlaylistManagerReceiver. Buttons, list taps and menus become service intents.
 * AudioServiceReceiver turns the service's broadcasts into seek bar, time, title and play/pause
 * updates. onStart binds both services and registers the receivers; onStop undoes it and saves the
 * playlist; track details load behind dialogs 3 and 2.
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

/**
 * Audio activity: shows the track list and the playback controls.
 */
public class Audio603811 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

  /**
   * Handles playback broadcasts from AudioService. Each one is dropped unless the service's
   * playlist is this screen's playlist, so playback started from another playlist never moves
   * these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    public AudioServiceReceiver() {
    }

    /**
     * Every branch ends in a UI update on this activity's views. The STATE extra must hold the
     * exact name of a PlaybackState constant.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) return;
      if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
        intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
        // Enum valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when the STATE extra is absent, so the sender must always include a
        // valid state name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // A new track is starting. Its text is shown and the pause button appears, while the
          // seek bar and the current time are zeroed until POSITION_CHANGED broadcasts or
          // updateControls supply real values.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeCurrent("0:00");
            break;
          // The title is blanked only while it holds a real track name; a no_track message already
          // on screen is left as it is.
          case Stopped:
            resetPosition();
            updatePlayPauseButtons(false);
            stopBlink();
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // updateControls reads duration and position from the service and, because the service
          // now plays, posts the first progressUpdater tick.
          case Playing:
            updateControls();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          // Blinking the current time is the only paused marker besides the play button; the
          // Preparing, Stopped and Playing cases all call stopBlink to end it.
          case Paused:
            updatePlayPauseButtons(false);
            startBlink();
            break;
          default:
            break;
        }
        // Rows are redrawn on every state change so that each row's playback state follows the
        // service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
        // The position is in the same unit as the seek bar maximum, which updateControls takes
        // from getDuration, so it is set on the bar without conversion.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeCurrent(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty or missing text becomes no_track. While the service is stopped, a real title on
        // screen is replaced by an empty string instead, matching what the Stopped case does.
        String text = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
        if ((text == null) || (text.length() == 0)) {
          text = getString(R.string.no_track);
        } else if ((audioService != null) &&
                   (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                   (statusText != null) &&
                   !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
        // A service error message takes over the title line; a broadcast without the message extra
        // changes nothing.
        String message = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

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
   * Reacts to the results of loadPlaylist and expandPlaylist. LOADED and EXPANDED replace the
   * playlist and push it into the service, NOT_LOADED starts an expansion, and an expansion error
   * ends the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev528355.app507036.Audio603811.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so it compares the service with the old
        // playlist. A service holding no playlist counts as playing the current one, so it is
        // handed the new one below.
        boolean playingCurrent = (audioService != null)
            && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
        // Read before the swap, so any fallback to playlist fields inside these getters sees the
        // old playlist; the new playlist then inherits the same modes.
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist newPlaylist = Audio603811_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          // The field is assigned first, so syncServicePlaylist compares the service playlist
          // against the new one through both its argument and the field.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateIndicators();
          // The loaded list is written back to the same JSON file through the manager's SAVE
          // action.
          savePlaylist();
          if (playingCurrent) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          // updateControls never starts the blink, so a service that is still paused on this
          // playlist needs it restarted afterwards.
          updateControls();
          if ((audioService != null) && isPlayingCurrentPlaylist()
              && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startBlink();
          }
        }
      } else if ("com.mivorio.dev528355.app507036.Audio603811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be used, so the tracks are expanded from the resource arrays;
        // that answer comes back as PLAYLIST_EXPANDED or ERROR.
        expandPlaylist();
      } else if ("com.mivorio.dev528355.app507036.Audio603811.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as PLAYLIST_LOADED, except that nothing is saved here (the expand request
        // asked the manager to save) and updateControls is not called.
        boolean playingCurrent = (audioService != null)
            && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist newPlaylist = Audio603811_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateIndicators();
          if (playingCurrent) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        // The progress started by expandPlaylist is ended even when the manager has no current
        // playlist.
        stopProgress();
      } else if ("com.mivorio.dev528355.app507036.Audio603811.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.mivorio.dev528355.app507036.Audio603811.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING ends the progress; other statuses leave the screen unchanged.
        // valueOf throws for a status name that is not a PlaylistStatus constant.
        String statusString = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch(status) {
            case ERROR_EXPANDING:
              stopProgress();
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
   * Background pass over the playlist that reconciles the cache service's records with files on
   * disk and with what the audio service is playing. It returns whether any record changed, and
   * onPostExecute redraws the list only then.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio603811 activity;

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs off the main thread and reads activity fields directly; the loops test isCancelled on
     * each item so cancel(true) from onStop ends them early.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist current = activity.playlist;
      boolean cacheChanged = false;
      if ((current != null) && (activity.cacheService != null)) {
        // With caching disabled every exists check below is false, so every downloaded record is
        // treated as missing its file.
        boolean cacheAvailable = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // When the service plays another playlist the current item is AudioItem.empty(), so the
          // isSameAs test is made against that empty item instead of a track from another list.
          boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
          // The loop below gives STREAMING, PLAYING or PAUSED only to the track the service is on
          // and STOPPED to other tracks that still claim to play.
          int count = activity.playlist.size();
          // Bring cached state and STREAMING/PLAYING status up to date
          for (int ix = 0; (ix < count) && (!isCancelled()); ix++) {
            AudioItem item = activity.playlist.getItem(ix);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.cacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                // A record marked downloaded whose file is gone (or caching is off) loses its
                // downloaded flag.
                if (cacheItem.downloaded) {
                  boolean exists = cacheAvailable && activity.cacheFileExists(cacheItem.fileName);
                  if (!exists) {
                    activity.cacheService.setDownloaded(uri, false);
                    cacheChanged = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean exists = cacheAvailable && activity.cacheFileExists(cacheItem.fileName);
                  if (exists) {
                    activity.cacheService.setDownloaded(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  cacheChanged = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto download on, queued items start downloading, but only when cacheable
                // and not a live stream.
                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.startDownload(item.uri);
                  }
                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                    && (!playingCurrent || !isCurrent)) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  cacheChanged = true;
                }
              }
              // Runs whether or not the uri is tracked. A playing track becomes STREAMING or
              // PLAYING depending on isStreaming, a paused one PAUSED; a stopped current track is
              // left unchanged.
              if (playingCurrent && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  cacheChanged = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  cacheChanged = true;
                }
              }
            }
          }
        } else {
          // Without a bound audio service only the file checks run; no playing-state status is
          // touched.
          int count = activity.playlist.size();
          for (int ix = 0; (ix < count) && (!isCancelled()); ix++) {
            AudioItem item = activity.playlist.getItem(ix);
            if (item != null) {
              String uri = item.uri;
              if (!activity.cacheService.isTracked(uri)) continue;
              CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
              if (cacheItem.downloaded) {
                boolean exists = cacheAvailable && activity.cacheFileExists(cacheItem.fileName);
                if (!exists) {
                  cacheChanged = true;
                  activity.cacheService.setDownloaded(uri, false);
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean exists = cacheAvailable && activity.cacheFileExists(cacheItem.fileName);
                if(exists) {
                  activity.cacheService.setDownloaded(uri, true);
                } else {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                cacheChanged = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      return cacheChanged;
    }

    /**
     * Runs on the main thread. The Boolean comes from doInBackground, and the adapter is refreshed
     * only for an uncancelled pass that changed something.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private static boolean verbose = true;

  private int backgroundColor;
  /**
   * Last text passed to setTrackTitle, even when no view was found. Compared with no_track to tell
   * whether a real title is showing, and saved across recreation.
   */
  private String statusText;
  /**
   * Set in onServiceConnected and cleared only in onDestroy, so it may still be non-null while
   * serviceBound is false.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * True between cacheConnection's onServiceConnected and onServiceDisconnected or the unbind in
   * onStop; onStart binds again only while it is false.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled with interruption and dropped in onStop.
   */
  private CacheSyncTask cacheTask;

  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean configChanging;
  /**
   * The refresh options item; null while the options menu has not been built or has no refresh
   * entry. startProgress and stopProgress act on it only when present.
   */
  private MenuItem refreshItem;
  /**
   * The list shown on screen. It can be a different object from the service's playlist;
   * isSamePlaylist decides whether both describe the same list.
   */
  private Playlist playlist;

  private Toast toast;
  private int accentColor;
  private int indicatorColor;
  /**
   * serviceBound is true only after onServiceConnected; bindRequested keeps onStart and playTrack
   * from calling bindService again while a bind is pending. onStop resets both.
   */
  private boolean serviceBound;
  private boolean bindRequested;
  /**
   * These flags decide which context-menu groups onCreateItemContextMenu adds and which ones
   * onContextItemSelected acts on.
   */
  private boolean ringtoneEnabled;
  private boolean notificationEnabled;
  private boolean alarmEnabled;
  private boolean shareActionEnabled;
  private boolean shareMenuEnabled;

  /**
   * Whether the tracks come from the playlist manager; it controls the refresh menu item, saving
   * in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * autoPlayTrack holds a track from the launch intent or -1 for none; it wins over
   * autoPlayPending, which plays track 0. Both are cleared once used.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private BlinkTimer blinker;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private boolean blinkVisible;

  private static MivorioActivity.AccessPolicy helper;

  private final Handler handler;
  private int rotation;

  // Progress bar/refresh menu item results
  private boolean progressPending;
  /**
   * refreshPending decides whether onCreateOptionsMenu keeps the refresh item; both values survive
   * recreation through the saved state.
   */
  private boolean refreshPending;

  // Playlist status values
  int playingIndex;
  /**
   * -1 means no ringtone request is waiting. pendingType holds the context-menu group 1, 2 or 3
   * and pendingTrack the playlist index, kept while permission or settings screens are away.
   */
  private int pendingType;
  private int pendingTrack;

  // TrackInfo data
  boolean showingTrackInfo;
  /**
   * Only cleared, in cacheConnection's onServiceDisconnected.
   */
  private TrackInfoLoader pendingLoad;
  AudioItem pendingItem;
  /**
   * Compared with a live stream's uri by isNewHtml to choose between a new StreamInfoTask and
   * showing empty tags. Volatile so a write made on another thread is visible to the main thread.
   */
  volatile String lastHtml;
  /**
   * The running lookup task; onDestroy and the progress dialog's cancel listener cancel it with
   * interruption.
   */
  TrackInfoTask infoTask;
  /**
   * Contents of the track info dialog, filled by fillTrackInfo, restored in onCreate and applied
   * in onPrepareDialog. Empty or null fields hide their section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Scroll offset of the info dialog, read from its scroll view on save and applied after layout
   * in onPrepareDialog.
   */
  int trackInfoScrollY;
  private PlayerType playerType;
  /**
   * Inflated in onCreateDialog(2); onSaveInstanceState reads its scroll view and onPrepareDialog
   * fills it.
   */
  private View trackInfoView;

  public Audio603811() {
    audioService = null;
    audioReceiver = null;
    cacheBound = false;
    cacheService = null;
    ringtoneReceiver = null;
    broadcastManager = null;
    refreshItem = null;
    playlist = null;
    accentColor = -536870913;
    indicatorColor = -536870913;
    serviceBound = false;
    bindRequested = false;
    ringtoneEnabled = true;
    notificationEnabled = true;
    alarmEnabled = true;
    shareActionEnabled = true;
    shareMenuEnabled = true;
    // Each run swaps the current-time view between visible and invisible; stopBlink forces it
    // visible again, so a paused screen never freezes on a hidden time.
    blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
        if (currentTimeView != null) {
          currentTimeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
          blinkVisible = !blinkVisible;
        }
      }
    });
    // Handler() binds to the looper of the thread building the activity, so runnables posted by
    // showTrackInfo and onPrepareDialog run on that thread.
    handler = new Handler();
    rotation = -1;
    playingIndex = -1;
    pendingType = -1;
    pendingTrack = -1;
    autoPlayTrack = -1;
    toast = null;
    playerType = PlayerType.STREAM;
  }

  /**
   * Returns "audio_event" built from the fixed word; the callers below ignore the result.
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Expands refreshItem's action view when the item exists; otherwise the request is remembered
   * and onCreateOptionsMenu replays it once refreshItem is found.
   */
  private void startProgress()
  {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      progressPending = false;
    } else {
      // Started once the refresh menu item exists
      progressPending = true;
    }
  }

  /**
   * Collapses the action view if present and always drops any remembered request, so a later menu
   * build does not restart progress.
   */
  private void stopProgress()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressPending = false;
  }

  /**
   * Brings the seek bar, times, title and play/pause buttons in line with the service. With no
   * service or another playlist playing, the controls are disabled and reset to 0:00 and no_track.
   */
  private void updateControls() {
    // Looked up on every call because onStop sets seekBar to null; without a seek bar in the
    // layout nothing here runs.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null)
      return;
    if ((audioService != null) && isPlayingCurrentPlaylist()) {
      seekBar.setEnabled(true);
      // Duration and position are read only from a prepared player; an unprepared one just gets a
      // zeroed bar.
      if (audioService.isPrepared()) {
        seekBar.setMax(audioService.getDuration());
        // A title already set by broadcasts is kept; the service text is used only when nothing
        // real is showing.
        if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        String time;
        int position = audioService.getCurrentPosition();
        // -1 means the position is unknown and is shown as 0:00 at bar position 0. For example
        // 75000 would go to the bar as is and be written by TimeFormatter.format.
        if (position != -1) {
          seekBar.setProgress(position);
          time = TimeFormatter.format(position);
        } else {
          seekBar.setProgress(0);
          time = "0:00";
        }
        setTimeCurrent(time);
        int duration = audioService.getDuration();
        if (duration != -1) {
          time = TimeFormatter.format(duration);
        } else {
          time = "0:00";
        }
        setTimeTotal(time);
        if (audioService.isPlaying()) {
          // Starts the once-a-second refresh; progressUpdater keeps posting itself while the
          // service plays.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }
      // A new listener is attached on each call, replacing the previous one.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Programmatic setProgress calls from broadcasts arrive with fromUser false and are
          // ignored, so only a drag seeks. The time label follows the drag even when another
          // playlist plays.
          if (fromUser && (audioService != null)) {
            if (isPlayingCurrentPlaylist()) {
              audioService.seekTo(progress);
            }
            setTimeCurrent(TimeFormatter.format(progress));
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
      setTimeCurrent("0:00");
      setTimeTotal("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * True only when a service is connected, this screen has a playlist, and the service's playlist
   * is the same one.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Asks Audio603811_PlaylistManager to rebuild the playlist from the track resource arrays and
   * save it as Audio603811_playlist.json, and shows progress until PLAYLIST_EXPANDED or an
   * expansion error arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603811.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio603811_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio603811/playlist_10";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClass = getClass().getName();
    // The playlist built from the expander is handed to the manager through its static setter
    // before startService, so it is already set when the EXPAND request is sent.
    Audio603811_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603811_track_files);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603811_track_titles);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603811_track_descriptions);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603811_track_types);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603811_playlist.json");
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startProgress();
  }

  /**
   * Gives the list the current playlist, creating the adapter on first use, scrolls to the saved
   * row and then handles any pending auto play.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603811));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null) {
      if (audioService != null) {
        if (autoPlayTrack >= 0) {
          boolean playing;
          boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
          playing = audioService.isStopped();
          // Auto play starts only when the service is stopped, or paused on a different playlist;
          // a pause on this same playlist is left alone. The pending request is dropped either
          // way.
          if (playing || (audioService.isPaused() && !playingCurrent)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean playing = audioService.isStopped();
          if (playing || (audioService.isPaused() && !playingCurrent)) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }
  }

  /**
   * The manager takes the playlist through its static setter, as with expansion, and writes it to
   * Audio603811_playlist.json.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603811.PlaylistManager.action.SAVE", null,
        this, Audio603811_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603811_playlist.json");
    Audio603811_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private SharedPreferences getPrefs()
  {
    // Shuffle and repeat modes live here under PLAYLIST_MODE and
    // REPEAT_MODE.
    return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Precedence: the stored preference, then the playlist's own mode, then the service's, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadRepeatMode();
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
   * Same order as getRepeatMode: stored preference, playlist, service, then SEQUENTIAL.
   */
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
      // A missing key yields OFF, so loadRepeatMode returns a mode whenever preferences exist; a
      // stored name that is not a RepeatMode constant makes valueOf throw.
      String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      return Playlist.RepeatMode.valueOf(name);
    }
    return mode;
  }

  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // Same rule as loadRepeatMode: missing key gives SEQUENTIAL, an unknown name throws.
      String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      return Playlist.ShuffleMode.valueOf(name);
    }
    return mode;
  }

  /**
   * Scrolls the list to the row saved by saveListState, or to row 0 when none was saved.
   */
  private void restoreListPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE); // this must use this Activity's name, so don't use getPrefs()
    if (prefs != null) {
      int position = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Saves the first fully visible row, and when a playlist exists its player state and current
   * index. commit() writes synchronously before onPause returns.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 comes back when no row is fully visible, for example an empty list, and is saved as row
      // 0.
      if (position == -1) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE); // this must use this Activity's name, so don't use getPrefs()
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            int playlistIndex = playlist.getCurrentIndex();
            editor.putInt("currentTrack", playlistIndex);
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * SEQUENTIAL and unknown modes get the shuffle drawable with the muted indicator tint; SHUFFLE
   * keeps the current drawable and only switches to the accent tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * OFF shows the plain repeat icon muted, ONE_TRACK the repeat-one icon in accent, ALL_TRACKS the
   * plain icon in accent; the second setColorFilter call is the one that stays in effect.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch(mode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Both indicators show the effective modes from the getters, including their fallbacks.
   */
  private void updateIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * The request code is the pendingType that requestRingtonePermission passed to
   * requestPermissions. A grant sets the tone for pendingTrack; a denial or an empty result array
   * does nothing, and both pending fields are cleared whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1, 2 and 3 are the context menu group ids. They map to ringtone types 1, 2 and
    // 4: ringtone, notification and alarm.
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingType = -1;
    pendingTrack = -1;
  }

  /**
   * Code 50 is the system write-settings screen opened by requestWriteSettings. If the permission
   * is now granted the ringtone flow resumes with the stored type and track; otherwise the pending
   * request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingType != -1)  && (pendingTrack != -1)) {
          requestRingtonePermission(pendingType, pendingTrack);
        }
      } else {
        pendingType = -1;
        pendingTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * Stores the request, then explains the need in a dialog. OK opens the system write-settings
   * screen for this package with request code 50; Cancel, back or any other button clears the
   * pending request.
   */
  private void requestWriteSettings(final int type, final int trackIndex) {
    this.pendingType = type;
    this.pendingTrack = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingTrack = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingTrack = -1;
          }
    });
  }

  /**
   * Sets a ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is held. Without it
   * the permission is requested, with an explanation first when the platform advises one, and
   * onRequestPermissionsResult continues the flow.
   */
  private void requestRingtonePermission(final int type, final int trackIndex) {
    this.pendingType = type;
    this.pendingTrack = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio603811.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingType = -1;
                    pendingTrack = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
      }
      return;
    }
    // Permission already held: the tone is set immediately and the pending request cleared; a type
    // outside 1 to 3 does nothing.
    switch (type) {
      case 1:
        setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingType = -1;
    pendingTrack = -1;
  }

  /**
   * On Android 6.0 and newer, writing system settings needs the user's grant, which
   * Settings.System.canWrite reports.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      // older Android versions: WRITE_SETTINGS is automatically allowed
      return true;
    }
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument; the cancel
   * listener covers back presses and outside touches.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message)
              .setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener)
              .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Label for a RingtoneManager type, used in toast messages. Any type other than ringtone,
   * notification or alarm throws IllegalArgumentException.
   */
  private String ringtoneTypeName(int type) {
    int resId;
    switch(type) {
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
   * A device counts as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; when the
   * service lookup returns null the device is also treated as having one.
   */
  private boolean hasCellularPhone() {
    TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * -1 means keep the current background. The accent value is passed on to applyThemeColors, where
   * -1 means take it from the theme.
   */
  @Override
  protected final void applyColors(int background, int accent) {
    if (background != -1) {
      backgroundColor = background;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(backgroundColor);
      }
    }
    applyThemeColors(accent);
  }

  /**
   * With -1 the accent comes from the toolbar theme's text color and is left unchanged if that
   * theme attribute is missing. The indicator color is the theme's secondary text color derived
   * from the accent, or the accent itself without a theme.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
      }
    } else {
      accentColor = color;
    }
    indicatorColor = accentColor;
    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), accentColor);
    }
    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(accentColor);
    }

    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(accentColor);
    }

    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(accentColor);
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist present, a valid index, not a live
   * stream, and a phone for the ringtone type. Each failure shows its own toast; success hands
   * item, folder and type to SetRingtoneService.
   */
  private void setRingtone(int trackIndex, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            String label = ringtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, label), Toast.LENGTH_LONG).show();
          } else {
            if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                   .show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
               .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String label = ringtoneTypeName(ringtoneType);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, label), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Refreshes the bar and current time every 1000 ms while the service plays and stops posting
   * once it does not. It also ends when seekBar is null, which onStop causes.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null)
        return;
      if (seekBar == null)
        return;
      int position = audioService.getCurrentPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setTimeCurrent(TimeFormatter.format(position));
      } else {
        seekBar.setProgress(position);
        setTimeCurrent("0:00");
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  /**
   * Only acts once currentTimeView has been looked up. The view is forced visible because the
   * blink can stop during a hidden phase.
   */
  private void stopBlink() {
    if (blinker != null) {
      if (currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void startBlink() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Looks the seek bar up again if onStop cleared it, then zeroes bar and time.
   */
  private void resetPosition() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeCurrent("0:00");
  }

  /**
   * Lazy lookup, so it works after onStop cleared the cached views.
   */
  private void setTimeCurrent(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTimeTotal(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * statusText is updated even when the view cannot be found, so the value saved in
   * onSaveInstanceState matches what was asked for.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Pause is shown only when the service plays this screen's playlist; otherwise play is shown,
   * even if another playlist is playing. Exactly one of the two buttons is visible.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = (playing && isPlayingCurrentPlaylist());

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Marks the track as current, gives the service this playlist and starts playing trackIndex.
   * Nothing is sent without a connected service or an adapter item at that position.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = (adapter != null)? adapter.getItem(trackIndex) : null;
    if ((audioItem != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      // Turned off before the play intent so the service does not resume something else instead of
      // the chosen track.
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Forces the next setTrackTitle to look the title view up again.
      trackTitleView = null;
      // An unbound service is bound with the same intent, and onServiceConnected then runs
      // updateControls; a bound one is updated right away.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateControls();
      }
    }
  }

  /**
   * Builds the sharing sentence. Example: title "Song", artist "A", no album, year "1999" and a
   * remote item give "Song (A, 1999) " plus the uri; a track without a title falls back to its
   * uri. The result is wrapped in listening_to.
   */
  private String describeItem(AudioItem audioItem) {
    String descr = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        descr = title;
        if (hasArtist || hasAlbum || hasYear) {
          descr += " (";
          if (hasArtist) {
            descr += artist;
            if (hasAlbum) {
              descr += ", " + album;
            }
            if (hasYear) {
              descr += ", " + year;
            }
          } else if (hasAlbum) {
            descr += album;
            if (hasYear) {
              descr += ", " + year;
            }
          } else if (hasYear) {
            descr += year;
          }
          descr += ")";
        }
        if (audioItem.isRemote()) {
          if (descr.length() > 0) {
            descr += " ";
          }
          descr += audioItem.uri;
        }
      } else {
        String uri = audioItem.uri;
        if ((uri != null) && (uri.length() > 0)) {
          descr = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, descr);
  }

  /**
   * The cache service is stored from the binder's reference; selectFile is called with
   * audio_cache.dat before mergeCache with this screen's cache file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeCache("Audio603811_cache.dat");
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      pendingLoad = null;
    }
  };

  /**
   * On connection the controls follow the service, the paused blink restarts and the playlists are
   * reconciled before any pending auto play.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName loaded, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      updateControls();
      if ((audioService != null) && isPlayingCurrentPlaylist()
          && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startBlink();
      }
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service without tracks simply takes this screen's playlist.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
        } else {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist; // So it doesn't restart playing
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // Unlike refreshPlaylistView, this plays the pending track without checking whether the
        // service is stopped or paused.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * One Toast is reused, so a new message replaces the one showing instead of queueing after it;
   * null or empty messages are ignored.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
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
   * Shuffles this playlist when turning shuffle on. The service playlist is shuffled separately
   * only when its order differs from this one, so a service holding the same order is not shuffled
   * a second time. The mode is stored under PLAYLIST_MODE.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((msg != null) && (msg.length() > 0)) {
      showToast(msg);
    }
  }

  /**
   * The mode goes to the service, the playlist, the indicator and REPEAT_MODE in preferences; the
   * toast is shown only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((msg != null) && (msg.length() > 0)) {
      showToast(msg);
    }
  }

  /**
   * False without a cache service or a file name; otherwise the path comes from the cache service
   * and the file system is checked.
   */
  private boolean cacheFileExists(String fileName) {
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Pushes a newly loaded playlist into the service while keeping its place. A service playing a
   * different playlist is left untouched; otherwise the new list gets the service's current track
   * and player state before it replaces the service's copy.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.sync();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Example: the service index is 3 but item 3 of the new list is another track; indexOf
          // finds the playing item at 5, so index 5 is kept. If it is found neither by item nor by
          // uri, -1 goes to isValidIndex and no index is set.
          int trackIndex = servicePlaylist.getCurrentIndex();
          // The service's index is kept only while it still points, in the new playlist, at the item the service is
          // actually playing. Otherwise the playing item is looked up in the new playlist, first
          // as an item, then by its uri.
          if ((trackIndex == -1) || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            // Find what's being played in the new playlist
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The player state is copied from the service so the new list does not disagree with what
        // is actually playing.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * Buttons send actions to the service; prev and next only move this playlist's cursor when the
   * service plays something else.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    switch(view.getId()) {
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Plays from the playlist's current index, or from 0 when there is no playlist.
          int currentTrack = playlist != null? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", currentTrack);
          intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getString(R.string.Audio603811_activity_title);
          Analytics.logEvent("Audio", "Play", "Audio603811");
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case R.id.prev:
        // With another playlist playing, only this list's cursor moves and the rows redraw;
        // nothing is sent to the service.
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
        break;
      case R.id.next:
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
        break;
      case R.id.indicator_shuffle:
        // Toggles between the two modes using the effective mode, including its fallbacks.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      case R.id.indicator_repeat:
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
        Playlist.RepeatMode mode = getRepeatMode();
        switch(mode) {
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
        break;
    }
  }

  /**
   * A null value never counts as new; any value different from lastHtml does.
   */
  private boolean isNewHtml(String html) {
    return (html != null) && !html.equals(lastHtml);
  }

  /**
   * Tags other than TrackInfo2.empty() add the song title and a five-line listener and bitrate
   * summary; status 0 is shown as offline. Artist, album and year are always cleared, so their
   * dialog sections stay hidden.
   */
  private void fillTrackInfo(AudioItem item, TrackInfo2 tags) {
    String shoutcastInfo;
    if ((tags != null) && (tags != TrackInfo2.empty())) {
      String newLine = System.getProperty("line.separator");
      // Example: item title "Radio" and song title "Tune" give "Radio", two line separators, then
      // "Tune"; an empty song title leaves "Radio".
      trackInfoTitle = (tags.getSongTitle().length() > 0) ? item.title + newLine + newLine + tags.getSongTitle() : item.title;
      shoutcastInfo = new StringBuilder()
          .append(getString((tags.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(newLine)
          .append(getString(R.string.metadata_current_listeners, tags.currentListeners, tags.uniqueListeners))
          .append(newLine)
          .append(getString(R.string.metadata_peak_listeners, tags.peakListeners))
          .append(newLine)
          .append(getString(R.string.metadata_max_listeners, tags.maxListeners))
          .append(newLine)
          .append(getString(R.string.metadata_bitrate, tags.bitrate))
          .toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastInfo = "";
    }
    trackInfoShoutcast = shoutcastInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * May be called from a background lookup, so the dialog work is posted to handler. The progress
   * dialog is removed before the info dialog is filled and shown, starting scrolled to the top.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 tags) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          fillTrackInfo(item, tags);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  @Override
  protected void onUserLeaveHint() {
    // Intentionally does not call the base class
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Share, refresh, stop and the repeat items report handled; the shuffle items leave it false, so
   * they also reach the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.share:
        String text = "";
        // A prepared service supplies the text: its now-playing text when real, plus the uri of a
        // remote item. Otherwise the playlist's current item is described.
        if ((audioService != null) && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && audioItem.isRemote()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += audioItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          AudioItem currentItem = playlist.getCurrentItem();
          text = describeItem(currentItem);
        }
        // With nothing to describe, the label for playingIndex is shared instead.
        if (text.length() == 0) {
          text = getString(R.string.listening_to, TrackLabels.getLabel(this, playingIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved first so restoreListPosition can return to it when the new
        // list arrives.
        saveListState();
        expandPlaylist();
        handled = true;
        getEventName();
        getString(R.string.Audio603811_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio603811");
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        // Repeat items need a playlist; without one they fall through to the base class.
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
      case R.id.goto_current_track:
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * Every key written here is read back in onCreate when the activity is recreated; the scroll
   * offset is stored only while the info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * When returning to the screen, the manager's stored status decides whether to expand again or
   * reload the saved playlist.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Audio603811_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // 86400000 ms is 24 hours, so a saved copy up to a day old may be used.
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * The manager answers with PLAYLIST_LOADED when the saved file is young enough for maxAge, or
   * with PLAYLIST_NOT_LOADED, which triggers an expansion.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603811.PlaylistManager.action.LOAD", null,
        this, Audio603811_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603811_playlist.json");
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio603811_activity_title);
  }

  @Override
  protected final boolean checkAccess() {
    return helper.isAllowed(this, "none");
  }

  /**
   * Negative positions, such as a row that is no longer bound, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getString(R.string.Audio603811_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio603811");
  }

  /**
   * The item id of every entry is the row position; the group id selects the action in
   * onContextItemSelected. The ringtone entry also needs a phone, and track info needs a real
   * item.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
    if (playlist == null) {
      return;
    }
    if (!playlist.isValidIndex(position)) {
      return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      contextMenu.setHeaderTitle(item.title);
      contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneEnabled && hasCellularPhone()) {
      contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareActionEnabled) {
      contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Track info (group 6) stores the item and shows progress dialog 3, whose onPrepareDialog starts
   * the lookup. Other groups act on the track at the item id; unknown groups and item id -1 go to
   * the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null) {
          pendingItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    Intent intent = null;
    boolean logPlay = false;
    switch (groupId) {
      case 1:
        if (ringtoneEnabled) {
          // Write-settings access is obtained first when missing; onActivityResult then continues
          // into requestRingtonePermission.
          if (canWriteSettings()) {
            requestRingtonePermission(1, itemId);
          } else {
            requestWriteSettings(1, itemId);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(2, itemId);
          } else {
            requestWriteSettings(2, itemId);
          }
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(3, itemId);
          } else {
            requestWriteSettings(3, itemId);
          }
        }
        break;
      case 4:
        if (shareActionEnabled) {
          if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          } else {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String text = describeItem(audioItem);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, TrackLabels.getLabel(this, playingIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      // Builds a play request for the track and hands it to the cache service as the PendingIntent
      // to fire after the download, along with a PendingIntent that reloads the saved playlist.
      case 11: // download into the cache, then play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            int requestCode = IdGenerator.next();
            Playlist future = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            if (future != null) {
              playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", future.id);
            }
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                Audio603811_PlaylistManager.getActionPrefix());
            if ((title != null) && !(title.isEmpty())) {
              playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
            }
            Intent loadIntent = Audio603811_PlaylistManager.createLoadIntent(this, "Audio603811_playlist.json");
            // Each PendingIntent gets its own request code from IdGenerator.next(). Intents that
            // compare equal under the same code would be treated as one PendingIntent, and with
            // flags 0 an existing one keeps its old extras.
            PendingIntent load = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", load);
            PendingIntent autostart = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autostart != null) {
              // Without a bound cache service the same request is sent to AudioCacheService as a
              // DOWNLOAD intent carrying the autoplay PendingIntent.
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true, autostart);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", autostart);
                startService(downloadIntent);
              }
              logPlay = true;
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 12: // add to cache
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            if (cacheService == null) {
              intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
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
        if ((playlist != null) && (cacheService != null)) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14:
      case 15: // play
        playTrack(itemId);
        logPlay = true;
        break;
      case 16: // pause, only valid on the track that's being played
        // Pause and stop act only on the track the service is currently playing from this
        // playlist; other rows are ignored.
        if ((audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17: // stop, only valid on the track that's being played
        if ((audioService != null) && (playlist != null)
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case 18: // reset position
        if ((audioService != null) && (playlist != null)) {
          boolean refresh = false;
          // The current track also seeks the player to 0; any other track only has its cached
          // position reset. The list redraws only when something was reset.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setPosition(playlist.getUri(itemId), 0);
            }
            refresh = true;
          } else if (cacheService != null) {
            cacheService.setPosition(playlist.getUri(itemId), 0);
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
      case 19: // delete from cache
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            // Without a bound cache service the deletion is sent as a DELETE intent to
            // AudioCacheService.
            if (cacheService == null) {
              intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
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
    if (logPlay) {
      getEventName();
      getString(R.string.Audio603811_activity_title);
      Analytics.logEvent("Audio", "Play", "Audio603811");
    }
    return true;
  }

  @Override
  public final String[] getActivityClasses() {
    String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
    return classNames;
  }

  /**
   * The share item is shown as an always-visible action or removed. The refresh item is kept only
   * when refreshPending, and a progress request made before the menu existed is replayed here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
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
    if (refreshPending) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        startProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The menu is finished by the base class's createOptionsMenu with the same inflater.
    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Marks the submenu entries that match the effective modes; any repeat mode other than ONE_TRACK
   * and ALL_TRACKS marks repeat_mode_off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu shuffleOptions = shuffleMenu.getSubMenu();
      if (shuffleOptions != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int modeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = shuffleOptions.findItem(modeId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu repeatOptions = repeatMenu.getSubMenu();
      if (repeatOptions != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int modeId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            modeId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            modeId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem item = repeatOptions.findItem(modeId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Sets up the controls, restores saved state, and obtains the playlist either from the manager
   * or directly from the resource arrays.
   */
  @Override
  public void onCreate(Bundle inState) {
    super.onCreate(inState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio603811_activity_title);
    ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
    if (audioControls != null) {
      audioControls.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated root with the id from its own layout; if inflation yields
      // nothing the stub is hidden.
      audioControls.setInflatedId(View.NO_ID);
      View inflated = audioControls.inflate();
      if (inflated == null) {
        audioControls.setVisibility(View.GONE);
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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }
    // The recycler view must exist in the layout; its layout manager is what saveListState and
    // restoreListPosition use.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean trackInfoPending;
    // A pending lookup or an open info dialog counts as track info pending, which makes the
    // playlist reload below accept no saved copy age.
    if (inState != null) {
      showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
      trackInfoPending = showingTrackInfo;
      lastHtml = inState.getString("LastBad7Html");
      pendingItem = (AudioItem) inState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        trackInfoPending = true;
      }

      trackInfoTitle = inState.getString("TrackInfoTitle");
      trackInfoAlbum = inState.getString("TrackInfoAlbum");
      trackInfoArtist = inState.getString("TrackInfoArtist");
      trackInfoYear = inState.getString("TrackInfoYear");
      trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
      trackInfoDescription = inState.getString("TrackInfoDescription");
      trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
      statusText = inState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = inState.getBoolean("StartProgressWhenActionReady");
      refreshPending = inState.getBoolean("NeedRefreshAction");
      playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    // The launch extra is read only on first creation, so recreating the activity does not play
    // the track again.
    if ((intent != null) && (inState == null)) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // When the manager is idle, expandable tracks are loaded through it and the refresh item is
    // enabled; otherwise the playlist is built directly from the resource arrays and shown at
    // once.
    if (!Audio603811_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio603811_track_types, R.array.Audio603811_track_files);
      if (playlistExpandable) {
        refreshPending = true;
        // One day, or immediately when track info is being shown
        long playlistUpdateDelay = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
        loadPlaylist(playlistUpdateDelay);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio603811/playlist_10";
        Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio603811_track_files,
            R.array.Audio603811_track_titles, R.array.Audio603811_track_descriptions, R.array.Audio603811_track_types);
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.ownerClass = getClass().getName();
        playlist = loaded.build();
        refreshPlaylistView();
      }
    } else {
      // While the manager is busy, its result arrives later through PlaylistManagerReceiver; on a
      // first creation the expandable flags are computed now, and an expansion in progress shows
      // progress.
      if (inState == null) {
        refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio603811_track_types,
            R.array.Audio603811_track_files);
      }
      if (Audio603811_PlaylistManager.isExpanding(this)) {
        startProgress();
      }
    }
    // STREAM_MUSIC, so the volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Passes the contentAdLayout view to AdLoader.load; refreshAds makes the same call again.
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.load(this, adLayout);
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // getRotation returns a Surface rotation constant for the default display.
      rotation = display.getRotation();
    }
    // -1 makes applyThemeColors take the accent from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Id 2 is the track info dialog, id 3 the indeterminate progress shown while details load. Both
   * dialogs are cached until removeDialog, so their contents are set in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch(id) {
      case 2:
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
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
            // Cancelling interrupts the lookup and removes the dialog, so the next showDialog(3)
            // creates a new one; with no task running, cancelling only closes it.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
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

  /**
   * Runs on every showDialog. For id 2 it copies the stored track fields into the view; for id 3
   * it starts the lookup for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch(id) {
      case 2:
        // Each of the five sections is shown only when its text is non-empty, otherwise its
        // heading, line and text are hidden; a missing title shows track_has_no_title.
        if (showingTrackInfo && (trackInfoView != null)) {
          TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (title != null) {
            title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artist != null) {
              artist.setText(trackInfoArtist);
              artist.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artist != null) {
              artist.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (album != null) {
              album.setText(trackInfoAlbum);
              album.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (album != null) {
              album.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (year != null) {
              year.setText(trackInfoYear);
              year.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (year != null) {
              year.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcast != null) {
              shoutcast.setText(trackInfoShoutcast);
              shoutcast.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcast != null) {
              shoutcast.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (description != null) {
              description.setText(trackInfoDescription);
              description.setVisibility(View.VISIBLE);
              // Posted so the scroll runs after the view is laid out; scrolling earlier would have
              // no content height to move through.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (description != null) {
              description.setVisibility(View.GONE);
            }
          }
        }
        break;

      case 3: {
        // Live streams use StreamInfoTask only for a uri that differs from lastHtml; others show
        // empty tags. Assets and files are read by AssetInfoTask or FileInfoTask, and each
        // listener reports back to this activity.
        final AudioItem audioItem1 = pendingItem;
        if (audioItem1 != null) {
          if (audioItem1.type.isLiveStream()) {
            if (isNewHtml(audioItem1.uri)) {
              pendingItem = audioItem1;
              StreamInfoTask.ResultListener infoHandler = new Audio603811StreamInfoListener(this, audioItem1);
              StreamInfoTask streamInfoTask = new StreamInfoTask(infoHandler);
              infoTask = streamInfoTask;
              streamInfoTask.execute(new String[]{audioItem1.uri});
            } else {
              showTrackInfo(audioItem1, TrackInfo2.empty());
            }
          } else {
            pendingItem = audioItem1;
            TrackInfoListener infoHandler = new Audio603811FileTrackInfoListener(this, audioItem1);
            if (audioItem1.isAsset()) {
              AssetInfoTask assetLoader = new AssetInfoTask(infoHandler);
              infoTask = assetLoader;
              try {
                String path = audioItem1.uri;
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                // folder opens "a.mp3" as it is.
                String fullPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + path : path;
                assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
              } catch (IOException e) {
                e.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Audio603811FallbackTrackInfoRunnable(this, audioItem1));
                }
              }
            } else {
              FileInfoTask fileInfoLoader = new FileInfoTask(infoHandler);
              infoTask = fileInfoLoader;
              fileInfoLoader.execute(new String[]{audioItem1.uri});
            }
          }
        } else {
          // No item to look up, for example after recreation cleared it; a failure toast is
          // posted.
          if (handler != null) {
            handler.post(new Audio603811TrackInfoFailureToast(this));
          }
        }
        break;
      }

      default:
        break;

    }
  }

  /**
   * The list position is saved on every pause, so it survives both returning to the screen and
   * recreation.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListState();
    configChanging = false;
  }

  /**
   * Called on a configuration change; the base class's retained object is returned unchanged.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Binds the audio service with a START intent and the cache service, and registers the three
   * local receivers; onStop releases each of them.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // bindRequested prevents a second bind while playTrack's or an earlier bind has not connected
    // yet.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // A receiver is registered only when its field is null; onStop unregisters it and sets the
    // field back to null.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603811.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev528355.app507036.Audio603811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev528355.app507036.Audio603811.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev528355.app507036.Audio603811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev528355.app507036.Audio603811.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // If the service has not connected yet this shows the idle state; onServiceConnected calls
    // updateControls again.
    updateControls();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Saves the playlist unless the manager is already saving or expanding it.
    if (playlistExpandable) {
      boolean saveNeeded = !Audio603811_PlaylistManager.isSavingOrExpanding(this);
      if (saveNeeded) {
        savePlaylist();
      }
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // bindRequested is cleared with serviceBound so the next onStart binds again.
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
    // Cached views are dropped, which makes progressUpdater stop at its next run and the setters
    // look the views up again.
    trackTitleView = null;
    seekBar = null;
    stopProgress();
  }

  /**
   * Cancels a running lookup and stops the blink timer before the activity goes away, and drops
   * the item and service references.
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
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.load(this, adLayout);
  }

  static {
    // Created once when the class loads; checkAccess asks it whether this screen may be shown.
    helper = new MivorioActivity.AccessPolicy();
  }


  /**
   * Called by the track-info callbacks (Audio603811FileTrackInfoListener,
   * Audio603811FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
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
