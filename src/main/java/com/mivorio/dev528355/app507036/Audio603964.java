/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, with a
 * bound AudioCacheService for downloads and cache state. The playlist is either built directly
 * from resource arrays or loaded and expanded by Audio603964_PlaylistManager, which runs as a
 * started service; its results come back as local broadcasts handled by PlaylistManagerReceiver.
 * The audio service reports state, position, now-playing text and errors through
 * AudioServiceReceiver, which updates the seek bar, buttons and title. Buttons, menus and list
 * rows send intents to the service. The playlist field, the service references and the repeat and
 * shuffle modes saved in SharedPreferences are shared by all of these paths. The required order
 * is: onCreate builds or requests the list, onStart binds both services and registers the
 * receivers, and onStop saves the list, unbinds and unregisters.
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
 * Implements the click, context-menu and item-click listener interfaces so that refreshList can
 * pass this same activity three times to the PlaylistAdapter, which then calls back onItemClick
 * and onCreateItemContextMenu.
 */
public class Audio603964
extends MivorioActivity
implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean trackingEnabled = true;
    /**
     * Static, so every instance of this activity shares one policy object; checkAccess asks it
     * with the key "none".
     */
    private static MivorioActivity.AccessPolicy licenseChecker = new MivorioActivity.AccessPolicy();
    /**
     * Set only by applyColors, and only when the incoming background colour is not opaque white;
     * it then becomes the background of the music controls bar.
     */
    private int backgroundColor;

    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; it is null until the
     * first bind completes, so every use checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * True when the track arrays describe an expandable playlist that the manager service loads,
     * expands and saves; false when onCreate builds the list in place. It is kept across
     * recreation through the saved state.
     */
    private boolean expandablePlaylist;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready. onCreate
     * always resets it to false, and refreshList or onServiceConnected clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set to true when the activity hands over a non-configuration instance, and back to false on
     * every onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;

    /**
     * A background pass that reconciles cache state with the files; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private MenuItem refreshItem;
    /**
     * Remembers a startProgress call made before the options menu existed, so that
     * onCreateOptionsMenu can repeat it once the refresh item is found. It is saved across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; only expandable playlists need
     * it.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Starts at -1 and serves only as the index passed to TrackLabels.getLabel when share text has
     * to fall back to a generic label.
     */
    int trackIndex = -1;
    /**
     * Type 1, 2 or 3 (ringtone, notification, alarm) of a set-as-sound request that is waiting on
     * a permission dialog or the system settings screen; -1 means nothing is pending. The same
     * number also serves as the permission request code.
     */
    private int pendingRingtoneType = -1;
    /**
     * List position belonging to pendingRingtoneType; the two are always set and cleared together.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private TrackInfoLoader adRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single reused toast, so that quick successive messages replace each other's text instead
     * of queuing.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, prev and next icons and the time and title text, and for the
     * shuffle and repeat indicators when their mode is on. applyThemeColors recomputes it from the
     * toolbar theme.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle indicator when sequential and the repeat indicator when off. It starts
     * equal to iconColor and is replaced by the theme's secondary text colour when the toolbar
     * theme attribute resolves.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Mirrors the audio connection: set in onServiceConnected and cleared on disconnect and in
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so that onStart does not start a
     * second bind while the first is still connecting.
     */
    private boolean bindPending = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds; onContextItemSelected checks
     * them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share item sits in the toolbar as an icon; when false, it is removed from the
     * menu.
     */
    private boolean shareAsAction = true;
    /**
     * Visibility the next blink tick applies to the current-time text; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that creates the activity, so runnables posted from the track-info
     * callbacks touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" launch extra on a fresh start; -1 means none.
     * Whichever of refreshList or onServiceConnected first has both a playlist and a service uses
     * it once and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Text for the track info dialog (id 2). fillStreamInfo or showFileInfo fill it,
     * onPrepareDialog reads it, and the saved instance state carries it across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the info dialog's scroll view; it is read back when the state is saved and
     * restored by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Mirrors whatever setTrackTitle last put in the title view. Several places compare it with
     * the no_track string to tell an idle title from a real one.
     */
    String statusText;
    /**
     * Item whose info lookup is in progress or about to start; non-null means a lookup is owed. It
     * is restored after recreation so onCreate treats the info as pending.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * URL compared by isNewUrl before a live-stream lookup; a match skips the network lookup. It
     * is volatile, so a write made on any thread is seen by the reader, and it is saved under the
     * key "LastBad7Html".
     */
    volatile String lastBadUrl;

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the manager service's results for load, expand, save and error requests started by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Stays true only when the service is bound and either has no playlist or holds the
            // same playlist as this activity; only then is the service handed the new list. A null
            // service makes it false, which guards the audioService calls below.
            boolean lastSavedIsCurrent = true;
            if ("com.mivorio.dev528355.app507036.Audio603964.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    lastSavedIsCurrent = false;
                }
                // The modes are read before the playlist field is replaced, so the loaded list
                // takes the modes currently chosen rather than those stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through a static slot, not through the
                // broadcast intent; null means there is nothing to install.
                Playlist loadedPlaylist = Audio603964_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshList so that the new list already carries the service's
                    // current index and player state when the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Writes the list back with the current modes applied.
                    savePlaylist();
                    if (lastSavedIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    // A paused track of this playlist makes the time text blink, the same as in
                    // onServiceConnected.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            // No usable saved copy exists, so the list is rebuilt from the resource arrays; that
            // answer arrives later as PLAYLIST_EXPANDED.
            if ("com.mivorio.dev528355.app507036.Audio603964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // The same installation as PLAYLIST_LOADED, except there is no save here, because the
            // expand request already asked the manager to save. The progress indicator is stopped
            // even when no list arrived.
            if ("com.mivorio.dev528355.app507036.Audio603964.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    lastSavedIsCurrent = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio603964_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (lastSavedIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopProgress();
                return;
            }
            // Of the remaining actions only ERROR is acted on; PLAYLIST_SAVED passes through with
            // no effect.
            if (!"com.mivorio.dev528355.app507036.Audio603964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev528355.app507036.Audio603964.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra(
                        "com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException when the extra is not the name of a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        // Only a failed expansion ends the refresh progress; other error statuses
                        // leave it running.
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

    /**
     * Reacts to the audio service's state, position, text and error broadcasts while the activity
     * is started.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // playback of another list never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String which = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(which);
                switch(state) {
                    // While preparing, the pause button already shows and the time restarts at
                    // 0:00, so the controls look active before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A real title is blanked when playback stops, while a no_track message is
                        // left as it is.
                        if (statusText != null
                                && !statusText.equals(
                                getString(R.string.no_track))) {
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
                // Every row is redrawn so the adapter can mark the current row with the new state;
                // recyclerView is assumed non-null because onCreate sets it.
                RecyclerView.Adapter adapterObj = recyclerView.getAdapter();
                if (adapterObj != null) {
                    adapterObj.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    // The position uses the same unit as the seek bar maximum, which
                    // updateControls sets from getDuration; formatTime turns it into text such as
                    // 1:05.
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track message. Otherwise, if the service is stopped
                // and the title shows a real track, the title is blanked to match the Stopped
                // branch.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(
                            getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    // Cache broadcasts need no handling here
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /** Binds to the audio service and syncs the playlist with it. */
  private ServiceConnection audioConnection = new ServiceConnection() {

    // The binder is a ServiceBinder whose serviceReference yields the service instance;
    // audioService is checked for null in every later step.
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      Audio603964.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      updateControls();
      if (audioService != null
              && isPlayingThisPlaylist()
              && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startBlink();
      }
      // If the service already holds a non-empty list that is the same playlist, the activity
      // adopts the service's object, so both share one index and order. If the service holds no
      // list or an empty one, it is given this list. A different non-empty list is left alone.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
        }
        // An explicit track from the launch intent wins over the pending play of track 0. Each is
        // cleared after use so it fires only once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // Same binder pattern as the audio connection. cacheBound lets onStop know an unbind is
      // owed.
      Audio603964.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      // selectFile is called with the shared cache file before mergeCache is called with this
      // activity's own file; the calls are kept in this order.
      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeCache("Audio603964_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      // The ad request reference is dropped when the cache service goes away.
      adRequest = null;
    }
  };

  /**
   * The list is handed over through the manager's static slot before the service starts; the
   * intent carries only the file name to write.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
            "com.mivorio.dev528355.app507036.Audio603964.PlaylistManager.action.SAVE", null, this,
      Audio603964_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
        "Audio603964_playlist.json");
    Audio603964_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Asks the manager to read the saved list, passing maxAgeMilliSecs as an extra. onCreate passes
   * 86400000 (one day) or 0, and onRestart passes one day. The answer arrives as PLAYLIST_LOADED
   * or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMilliSecs) {
    Intent intent = new Intent(
            "com.mivorio.dev528355.app507036.Audio603964.PlaylistManager.action.LOAD", null, this,
      Audio603964_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
            "Audio603964_playlist.json");
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliSecs);
    startService(intent);
  }

  /**
   * Each tick swaps the current-time text between visible and invisible; startBlink and stopBlink
   * drive it.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {

    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private void startBlink() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Making the text visible after stopping ensures a stop between ticks never leaves the time
   * hidden. Nothing happens while the time view has not been found yet.
   */
  private void stopBlink() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // Shows the refresh progress, or remembers to do so once the menu item exists
  private void startProgress() {
    // Expanding the refresh item's action view shows the progress view in place of the icon.
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  /**
   * The flag is cleared even when there is no menu item, so a later onCreateOptionsMenu will not
   * restart the progress.
   */
  private void stopProgress() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  /**
   * Null or empty messages are ignored. The toast is created once and then only has its text
   * replaced.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(Audio603964.this,
                "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private static String formatTime(int millis) {
    return TimeFormatter.format(millis);
  }

  /**
   * Polls the service once a second and reposts itself only while the service reports playing, so
   * it stops on its own after a pause or stop. updateControls starts it. A position of -1 shows
   * 0:00.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public final void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(formatTime(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000);
        }
      }
    }
  };

  /**
   * Builds share text for one track. For example, a title of "Song" with artist "A", no album and
   * year "1999" gives "Song (A, 1999)", and a remote track also gets " " plus its URI. With no
   * title, the URI alone is used. The result always goes through the listening_to format string.
   */
  private String describeTrack(AudioItem track) {
    String text = "";
    if (track != null) {
      String title = track.title;
      if (title != null && title.length() > 0) {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details += artist;
            if (hasAlbum) {
              details += ", " + album;
            }
            if (hasYear) {
              details += ", " + year;
            }
          } else if (hasAlbum) {
            details += album;
            if (hasYear) {
              details += ", " + year;
            }
          } else if (hasYear) {
            details += year;
          }
          title = details + ")";
        }
        if (track.isRemote()) {
          text = (title.length() > 0 ? title + " " : title) + track.uri;
        } else {
          text = title;
        }
      } else {
        String uri = track.uri;
        if (uri != null && uri.length() > 0) {
          text = track.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * The stream status block is built only when info is non-null and is not the shared empty
   * instance (compared by identity). Its lines are online or offline (status non-zero means
   * online), current and unique listeners, peak, maximum and bitrate. Artist, album and year are
   * cleared so the dialog hides those rows.
   */
  private void fillStreamInfo(AudioItem item, TrackInfo2 info) {
    String shoutcast;
    if (info != null && info != TrackInfo2.empty()) {
      String separator = System.getProperty("line.separator");
      trackTitle = info.getSongTitle().length() > 0
              ? item.title + separator + separator + info.getSongTitle() : item.title;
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
      trackTitle = item.title;
      shoutcast = "";
    }
    trackShoutcast = shoutcast;
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

  /**
   * Called when a stream lookup ends. The task and item are cleared first, since the lookup is
   * over. The dialog work is posted to the handler so it runs on the activity's thread.
   */
  void showStreamInfo(final AudioItem item, final TrackInfo2 info) {
    infoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // The progress dialog (3) is removed before the info dialog (2) shows, so the two never
          // stack.
          removeDialog(3);
          fillStreamInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewUrl(item.uri);
        }
      });
    }
  }

  /**
   * An empty or missing tag title falls back to the item's title; the empty trackShoutcast hides
   * the stream section.
   */
  private void showFileInfo(AudioItem item, String title, String artist, String album, String year) {
    removeDialog(3);
    trackTitle = title != null && title.length() > 0 ? title : item.title;
    trackArtist = artist;
    trackAlbum = album;
    trackYear = year;
    trackShoutcast = "";
    trackDescription = item.description;
    trackInfoScrollY = 0;
    showingTrackInfo = true;
    showDialog(2);
  }

  /**
   * OK and Cancel share one listener that switches on the button; the cancel listener covers the
   * back key and outside touches.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only when playing is true and the service holds this playlist;
   * otherwise play shows. Both buttons are looked up lazily because onStop and playTrack can run
   * before they are found.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean playingMine = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(
              R.id.play);
    }
    if (playButton != null) {
      if (playingMine) {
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
      if (playingMine) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only when the cache service is bound, the name is non-empty and the path that the service
   * maps it to exists on disk.
   */
  private boolean isCachedFileAvailable(String path) {
    return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getFilePath(path)).exists();
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * False for null and for the URL recorded as lastBadUrl; true for any other URL.
   */
  private boolean isNewUrl(String url) {
    return (url != null && !url.equals(lastBadUrl));
  }

  /**
   * Hands newPlaylist to the service while keeping the service's current track when both lists are
   * the same playlist. If the service's list does not match this.playlist and is a different
   * playlist from newPlaylist, the method returns early and the service keeps its own list.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.sync();
        if (!serviceList.matches(playlist)) {
          if (!serviceList.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Restore current track
          int currentTrack = serviceList.getCurrentIndex();
          // The service's index is trusted only if, in the new list, it points at the item the service
          // is actually playing. Otherwise that item is looked up in the new list, first with indexOf and then
          // by URI, so a reloaded list whose item objects were rebuilt still finds the track. A
          // result of -1 means no match.
          if (currentTrack == -1
                  || !AudioItem.areSame(newPlaylist.getItem(currentTrack),
                  audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentTrack = newPlaylist.indexOf(currentItem);
              if (currentTrack == -1) {
                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              currentTrack = -1;
            }
          }
          // An index that is not valid in the new list (for example -1) leaves the new list's own
          // current index untouched.
          if (newPlaylist.isValidIndex(currentTrack)) {
            newPlaylist.setCurrentIndex(currentTrack);
          }
        }
        // The service's current playback state travels with the list, so saveListPosition later
        // stores it.
        newPlaylist.playerState = audioService.getState();
      }
      // Reached directly when the service has no list yet; the retry counter restarts with every
      // list handed over.
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * The item id carries the adapter position and the group id carries the action: 1 ringtone, 2
   * notification, 3 alarm, 4 share, 6 info, 11 download and play, 12 download, 13 cancel download,
   * 14 and 15 play, 16 pause, 17 stop, 18 restart from the beginning, 19 delete the cached copy.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
      int position = item.getItemId();
      if (position != RecyclerView.NO_POSITION) {
          int groupId = item.getGroupId();
          switch (groupId) {
              case 1:
                  if (ringtoneEnabled) {
                      // Setting a system sound needs the write-settings permission first (from API
                      // 23); once it is granted, setAsSoundWithPermission also checks storage
                      // permission.
                      if (canWriteSettings()) {
                          setAsSoundWithPermission(1, position);
                      } else {
                          requestWriteSettings(1, position);
                      }
                  }
                  break;
              case 2:
                  if (notificationEnabled) {
                      if (canWriteSettings()) {
                          setAsSoundWithPermission(2, position);
                      } else {
                          requestWriteSettings(2, position);
                      }
                  }
                  break;
              case 3:
                  if (alarmEnabled) {
                      if (canWriteSettings()) {
                          setAsSoundWithPermission(3, position);
                      } else {
                          requestWriteSettings(3, position);
                      }
                  }
                  break;
              case 4:
                  if (shareEnabled) {
                      Intent intent = null;
                      if (playlist != null) {
                          AudioItem track = playlist.getItem(position);
                          if (track != null) {
                              String sharedText = describeTrack(track);
                              // Falls back to a generic label if the description comes out empty.
                              if (sharedText.length() == 0) {
                                  sharedText = getString(R.string.listening_to,
                                          TrackLabels.getLabel(this, trackIndex));
                              }

                              intent = new Intent(Intent.ACTION_SEND);
                              intent.setType("text/plain");
                              intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                          } else {
                              Toast.makeText(Audio603964.this,
                                      R.string.error_could_not_get_selected_item,
                                      Toast.LENGTH_LONG).show();
                          }
                      } else {
                          Toast.makeText(Audio603964.this,
                                  R.string.error_no_playlist,
                                  Toast.LENGTH_LONG).show();
                      }
                      if (intent != null) {
                          startActivity(intent);
                      }
                  }
                  break;
              // Storing the item is what the progress dialog's onPrepareDialog uses to start the
              // lookup.
              case 6:
                  if (playlist != null) {
                      AudioItem track = playlist.getItem(position);
                      if (track != null) {
                          trackInfoItem = track;
                          showDialog(3);
                      }
                  }
                  break;
              // Only cacheable, non-live tracks can be downloaded. The PendingIntent built here is
              // handed to the cache layer along with the download request.
              case 11:
                  if (playlist != null) {
                      AudioItem track = playlist.getItem(position);
                      if (track != null && track.isCacheable()
                              && !track.type.isLiveStream()) {
                          // Each PendingIntent gets a fresh request code from IdGenerator. Without
                          // it, PendingIntents for the same service that differ only in extras
                          // would be treated as the same intent and overwrite each other.
                          int intentId = IdGenerator.next();
                          Playlist mine = playlist;
                          String trackTitle = track.title;
                          // Plays the track when the download finishes
                          Intent clickIntent = new Intent(
                                  "com.mivorio.dev528355.app507036.audio.action.PLAY", null,
                                  Audio603964.this,
                                  AudioService.class);
                          clickIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", position);
                          clickIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                          if (mine != null) {
                              clickIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", mine.id);
                          }
                          clickIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                              Audio603964_PlaylistManager.getActionPrefix());
                          if (trackTitle != null && !trackTitle.isEmpty()) {
                              clickIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", trackTitle);
                          }
                          // A nested PendingIntent that reloads the saved playlist file goes along
                          // as an extra, together with the playlist id and the manager's action
                          // prefix.
                          Intent loadIntent = Audio603964_PlaylistManager.createLoadIntent(
                                  Audio603964.this, "Audio603964_playlist.json");
                          clickIntent.putExtra(
                                  "com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                  PendingIntent.getService(Audio603964.this,
                                          IdGenerator.next(), loadIntent, 0));
                          PendingIntent contentIntent = PendingIntent.getService(
                                  Audio603964.this, intentId, clickIntent, 0);
                          if (contentIntent != null) {
                              // A bound cache service is called directly. Otherwise a DOWNLOAD
                              // intent with the same URI and autoplay data starts the cache
                              // service unbound.
                              if (cacheService != null) {
                                  cacheService.download(track.uri, false, true, contentIntent);
                              } else {
                                  Intent cacheDownloadIntent = new Intent(
                                          "com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                          null, this.getApplicationContext(), AudioCacheService.class);
                                  cacheDownloadIntent.putExtra(
                                          "com.mivorio.dev528355.app507036.extra.FROM_URI", track.uri);
                                  cacheDownloadIntent.putExtra(
                                          "com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                  cacheDownloadIntent.putExtra(
                                          "com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", contentIntent);
                                  startService(cacheDownloadIntent);
                              }
                              getEventName();
                              getString(R.string.Audio603964_activity_title);
                              Analytics.logEvent("Audio", "Play", "Audio603964");
                          } else {
                              Toast.makeText(Audio603964.this,
                                      R.string.error_unable_to_start_audio_service,
                                      Toast.LENGTH_LONG).show();
                          }
                      }
                  }
                  break;
              case 12:
                  if (playlist != null) {
                      AudioItem track = playlist.getItem(position);
                      if (track != null && track.isCacheable()
                              && !track.type.isLiveStream()) {
                          Intent downloadIntent;
                          // Same bound-or-started choice as above, with autoplay off.
                          if (cacheService == null) {
                              downloadIntent = new Intent(
                                      "com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                      null, this.getApplicationContext(), AudioCacheService.class);
                              downloadIntent.putExtra(
                                      "com.mivorio.dev528355.app507036.extra.FROM_URI", track.uri);
                              downloadIntent.putExtra(
                                      "com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                              startService(downloadIntent);
                          } else {
                              cacheService.startDownload(track.uri);
                          }
                      }
                  }
                  break;
              case 13:
                  // Cancelling is done only through a bound cache service; when it is not bound,
                  // nothing happens.
                  if (playlist != null && cacheService != null) {
                      AudioItem track = playlist.getItem(position);
                      if (track != null) {
                          cacheService.cancelDownload(track.uri);
                      }
                  }
                  break;
              case 14:
              case 15:
                  playTrack(position);
                  getEventName();
                  getString(R.string.Audio603964_activity_title);
                  Analytics.logEvent("Audio", "Play", "Audio603964");
                  break;
              case 16:
                  // Pausing acts only when the row is the current track of the list the service
                  // holds; other rows are ignored.
                  if (audioService != null && playlist != null) {
                      boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                      if (isPlayingPlaylist && playlist.isCurrentIndex(position)) {
                          audioService.retryCount = 0;
                          audioService.setAutoResume(false);
                          Intent controlIntent =
                                  new Intent(audioService.getPauseAction(), null,
                                          this, audioService.getClass());
                          startService(controlIntent);
                      }
                  }
                  break;
              case 17:
                  if (audioService != null && playlist != null) {
                      boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                      if (isPlayingPlaylist && playlist.isCurrentIndex(position)) {
                          audioService.retryCount = 0;
                          audioService.setAutoResume(false);
                          Intent controlIntent =
                                  new Intent(audioService.getStopAction(),
                                          null, this, audioService.getClass());
                          startService(controlIntent);
                      }
                  }
                  break;
              case 18:
                  // For the current track, playback seeks to 0 and the cached resume position is
                  // reset. For any other row, only the cached position is reset, which needs the
                  // cache service. The rows are redrawn only if something was reset.
                  if (audioService != null && playlist != null) {
                      boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                      boolean restartPlayer = false;
                      if (isPlayingPlaylist && playlist.isCurrentIndex(position)) {
                          audioService.retryCount = 0;
                          audioService.setAutoResume(false);
                          audioService.seekTo(0);
                          if (cacheService != null) {
                              String uri = playlist.getUri(position);
                              cacheService.setPosition(uri, 0);
                          }
                          restartPlayer = true;
                      } else if (cacheService != null) {
                          String uri = playlist.getUri(position);
                          cacheService.setPosition(uri, 0);
                          restartPlayer = true;
                      }
                      if (restartPlayer) {
                          RecyclerView.Adapter adapterObj = recyclerView.getAdapter();
                          if (adapterObj != null) {
                              adapterObj.notifyDataSetChanged();
                          }
                      }
                  }
                  break;
              case 19:
                  if (playlist != null) {
                      AudioItem track = playlist.getItem(position);
                      if (track != null) {
                          // Deletion uses the bound service when there is one; otherwise it starts
                          // the cache service with a DELETE intent.
                          if (cacheService == null) {
                              Intent deleteCacheIntent = new Intent(
                                      "com.mivorio.dev528355.app507036.AudioCache.action.DELETE",
                                      null, Audio603964.this.getApplicationContext(), AudioCacheService.class);
                              deleteCacheIntent.putExtra(
                                      "com.mivorio.dev528355.app507036.extra.FROM_URI", track.uri);
                              startService(deleteCacheIntent);
                          } else {
                              cacheService.deleteCacheEntry(track.uri);
                          }
                      }
                  }
                  break;
              // Unknown groups go to the superclass; a NO_POSITION id below does the same.
              default:
                  return super.onContextItemSelected(item);
          }
          return true;
      }
      return super.onContextItemSelected(item);
  }

  /**
   * Maps the three RingtoneManager types to display names and throws for any other value;
   * setAsSound always passes one of the three.
   */
  private String getSoundTypeName(int ringtoneType) {
    int resourceId = 0;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException(
                "Invalid type: " + String.valueOf(ringtoneType));
    }
    return getString(resourceId);
  }

  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Shared by name, so any component using this file name sees the same REPEAT_MODE and
   * PLAYLIST_MODE values. The list position lives in the activity's own getPreferences file
   * instead.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(
            "com.mivorio.dev528355.app507036.AudioActivity",
      Context.MODE_PRIVATE);
  }

  /**
   * The order is: update the service, then the local list, then the icon, then store synchronously
   * with commit. A toast shows only when text is given; the options-menu items pass null.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * Off uses the plain icon tinted with activeColor. One-track uses the repeat-one icon and
   * all-tracks the plain icon, both tinted with iconColor by the final setColorFilter. Unknown
   * modes fall back to the off look.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatView =
            (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = activeColor;
          break;
        case ONE_TRACK:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = iconColor;
          break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = iconColor;
          break;
        default:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The local list is shuffled first. The service's list is reshuffled only when its order differs
   * from the local one, so when both fields point to one shared object (after onServiceConnected
   * adopted it) it is not shuffled twice. With no local list, the service list is always shuffled.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
              && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  /**
   * Shuffle-on keeps whatever drawable is already set and only changes the tint to iconColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleView =
            (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = activeColor;
          break;
        case SHUFFLE:
          color = iconColor;
          break;
        default:
          shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Before API 23 no special permission exists, so the check passes.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Devices without a TelephonyManager count as having telephony; only PHONE_TYPE_NONE returns
   * false, which hides the ringtone entry and blocks setting a ringtone.
   */
  private boolean hasTelephony() {
    TelephonyManager telephony = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
    return telephony == null
            || telephony.getPhoneType()
            != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(
              R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(
              R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  // Applies the icon colors to the music controls
  private void applyThemeColors(int iconColor) {
    // Opaque white means "take the colour from the theme": the toolbar theme's text colour becomes
    // iconColor. If the theme attribute does not resolve, the previous iconColor is kept. onCreate
    // passes this value.
    if (iconColor == 0xFFFFFFFF) {
      int attrId = ThemeUtils.resolveResourceId(this,
              R.attr.toolbar_theme);
      if (attrId != 0) {
        iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attrId));
        this.iconColor = iconColor;
      }
    } else {
      this.iconColor = iconColor;
    }

    // activeColor starts as iconColor and is replaced by the toolbar theme's secondary text colour
    // whenever the attribute resolves.
    activeColor = this.iconColor;
    int attrId = ThemeUtils.resolveResourceId(this,
            R.attr.toolbar_theme);
    if (attrId != 0) {
      activeColor = ThemeUtils.getSecondaryTextColor(
              ThemeUtils.createThemedContext(this, attrId), this.iconColor);
    }

    ImageView img = (ImageView) findViewById(
            R.id.play);
    if (img != null) {
      img.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }

    img = (ImageView) findViewById(
            R.id.pause);
    if (img != null) {
      img.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView txt = (TextView) findViewById(
            R.id.track_title);
    if (txt != null) {
      txt.setTextColor(this.iconColor);
    }

    txt = (TextView) findViewById(
            R.id.time_current);
    if (txt != null) {
      txt.setTextColor(this.iconColor);
    }

    img = (ImageView) findViewById(
            R.id.prev);
    if (img != null) {
      img.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }

    img = (ImageView) findViewById(
            R.id.next);
    if (img != null) {
      img.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }

    img = (ImageView) findViewById(
            R.id.indicator_shuffle);
    if (img != null) {
      img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    img = (ImageView) findViewById(
            R.id.indicator_repeat);
    if (img != null) {
      img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }

    txt = (TextView) findViewById(
            R.id.time_total);
    if (txt != null) {
      txt.setTextColor(this.iconColor);
    }
  }

  /**
   * The seek bar is looked up on every call because onStop clears it. It is enabled only for this
   * playlist. Once the service is prepared, the maximum becomes the duration, and -1 positions or
   * durations show 0:00.
   */
  private void updateControls() {
    seekBar = (SeekBar) findViewById(
            R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The service's text replaces the title only when no title is shown yet or it is the
          // no_track message, so a stream title that arrived by broadcast is not overwritten.
          if (titleView == null || statusText == null
                  || statusText.equals(
                  getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            // Starts the once-a-second progressUpdater loop.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener is installed on each call. Only user drags seek, and only while the
        // service still holds this playlist; the time text follows the drag in either case.
        seekBar.setOnSeekBarChangeListener(
          new SeekBar.OnSeekBarChangeListener() {

          @Override
          public final void onProgressChanged(SeekBar seekBar,
                                        int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (Audio603964.this.isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(formatTime(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        // Not playing this playlist, showing the idle state
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapterObj = recyclerView.getAdapter();
        if (adapterObj != null) {
          adapterObj.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Negative positions (for example RecyclerView.NO_POSITION, which is -1) are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getString(R.string.Audio603964_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio603964");
  }

  /**
   * statusText is updated even when the view is missing, so the saved state and the no_track
   * comparisons still see the latest title.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(
              R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Nothing is sent until the service is bound; the autoplay fields cover that case by retrying in
   * onServiceConnected. The service gets this list and a PLAY intent with the index. titleView is
   * dropped so it is looked up again.
   */
  private void playTrack(int track) {
    if (playlist != null) {
      playlist.setCurrentIndex(track);
    }
    AudioItem audioItem = null;
    PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      audioItem = adapter.getItem(track);
    }
    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);
        Intent svcIntent =
          new Intent(audioService.getPlayAction(),
                  null, this, audioService.getClass());
        svcIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", track);
        startService(svcIntent);
        titleView = null;
        // If the service is not bound yet, the same PLAY intent is used to bind; once bound, the
        // controls are refreshed at once.
        if (!serviceBound) {
          bindPending = true;
          bindService(svcIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
          updateControls();
        }
      }
    }
  }

  /**
   * Records the request, then checks the storage permission. If a rationale is due, a confirm
   * dialog asks first. The permission request uses the type (1 to 3) as its request code so
   * onRequestPermissionsResult can tell which sound to set. With the permission already held, the
   * sound is set at once and the pending pair is cleared.
   */
  private void setAsSoundWithPermission(int ringtoneType, int position) {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = position;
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
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(
                        Audio603964.this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRingtoneType
                );
                // Result is returned in onRequestPermissionsResult callback
                return;
              default:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(
              Audio603964.this,
              new String[]{
                      Manifest.permission.WRITE_EXTERNAL_STORAGE},
              ringtoneType
      );
      // Result is returned in onRequestPermissionsResult callback
      return;
    }
    // Permission already granted
    switch (ringtoneType) {
      case 1:
        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsSound(position, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Opens the system write-settings screen for this package; onActivityResult checks the
   * permission again and resumes through setAsSoundWithPermission.
   */
  private void requestWriteSettings(int ringtoneType, int position) {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
            startActivityForResult(intent,
                    REQUEST_CODE_WRITE_SETTINGS);
            // Result is returned in onActivityResult callback
            return;
          default:
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
      }
    },
    new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Each failed check shows its own long toast: storage not mounted, no list, invalid position,
   * live stream, or ringtone on a device without telephony. Otherwise SetRingtoneService gets the
   * item, the playlist's folder and the type, and reports back through SetRingtoneReceiver.
   */
  private void setAsSound(int position, int ringtoneType) {
    if (isStorageMounted()) {
      AudioItem audioItem = null;
      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          audioItem = playlist.getItem(position);
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(Audio603964.this,
                    getString(R.string
                            .unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
          } else {
            if (hasTelephony()
                    || ringtoneType !=
                    RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER",
                      playlist.folder);
              intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE",
                      ringtoneType);
              startService(intent);
            } else {
              Toast.makeText(Audio603964.this,
                      R.string.unable_to_set_ringtone_on_wifi,
                      Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(Audio603964.this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio603964.this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Audio603964.this,
              getString(R.string
                      .unable_to_set_no_external_storage,
                      getSoundTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Publishes an empty playlist shell carrying the name, modes and owner class, then sends the ids
   * of the four track resource arrays for the manager to fill it. The result is saved to the
   * playlist file after expanding and arrives as PLAYLIST_EXPANDED or ERROR. The progress
   * indicator runs until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
            "com.mivorio.dev528355.app507036.Audio603964.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio603964_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio603964.this);
    expander.name = "Audio603964/playlist_69";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClass = getClass().getName();
    Audio603964_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
    R.array.Audio603964_track_files);

    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio603964_track_titles);

    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio603964_track_descriptions);

    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    R.array.Audio603964_track_types);

    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
            "Audio603964_playlist.json");

    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
    startService(intent);
    startProgress();
  }

  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    // The adapter is created on first use with this activity as its three listeners; later calls
    // only swap in the current list.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
              R.layout.audio_list_row_audio603964));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    // Autoplay starts only when the service is stopped, or paused on another playlist, so a track
    // of this list that is playing or paused is not restarted. autoPlayTrack is cleared even when
    // the play is skipped. Without a list or a service nothing is used up, so onServiceConnected
    // can try again.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isPlayingPlaylist = playlist.isSamePlaylist(
                audioService.getPlaylist());
        if (audioService.isStopped()
                || (audioService.isPaused()
                && !isPlayingPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean isPlayingPlaylist = playlist.isSamePlaylist(
                audioService.getPlaylist());
        if (audioService.isStopped()
                || (audioService.isPaused()
                && !isPlayingPlaylist)) {
          playTrack(0);
        }
      } else {
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Stored preferences come first. With a preferences object present, loadRepeatMode defaults to
   * OFF, so the list, service and OFF fallbacks apply only when getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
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

  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // valueOf throws if the stored string is not a RepeatMode name.
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
              Playlist.RepeatMode.OFF.name()));
    }
    return repeatMode;
  }


  /**
   * Same order as getRepeatMode: stored value, then the list, then the service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
              Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return shuffleMode;
  }

  /**
   * Scrolls to the first row saved by saveListPosition, or to row 0 on first use.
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
   * Stores the first fully visible row (0 when none), plus the list's player state and current
   * index, in the activity's private preferences.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int firstCompletelyVisible =
              layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstCompletelyVisible == RecyclerView.NO_POSITION) {
        firstCompletelyVisible = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstCompletelyVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) return;
    int id = view.getId();
    // Play hands the service this list and the list's current index (0 without a list), whether or
    // not the service was playing something else.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        Intent svcIntent =
                new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
        int trackIndex = playlist != null ?
          playlist.getCurrentIndex() : 0;
        svcIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
        svcIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
        startService(svcIntent);
        getEventName();
        getString(R.string.Audio603964_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603964");
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent controlIntent =
                new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
        startService(controlIntent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent controlIntent =
                new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
        startService(controlIntent);
      }
    } else if (id == R.id.prev) {
      // When the service holds this list, previous and next go to the service; otherwise only the
      // local current index moves and the rows are redrawn.
      if (isPlayingThisPlaylist()) {
        Intent controlIntent =
                new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
        startService(controlIntent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapterObj =
                  recyclerView.getAdapter();
          if (adapterObj != null) {
            adapterObj.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio603964.this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent controlIntent =
                new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
        startService(controlIntent);
      } else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapterObj =
                  recyclerView.getAdapter();
          if (adapterObj != null) {
            adapterObj.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio603964.this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // The shuffle button toggles between two modes; the repeat button cycles OFF, ONE_TRACK,
      // ALL_TRACKS and back to OFF.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
                  getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Opaque white is treated as "no background colour", so the controls bar keeps its layout
   * background; the icon colour is applied either way.
   */
  @Override
  protected final void applyColors(int backColor, int activeIconColor) {
    if (backColor != 0xFFFFFFFF) {
      backgroundColor = backColor;
      LinearLayout musicControls =
              (LinearLayout) findViewById(
                      R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(backgroundColor);
      }
    }
    applyThemeColors(activeIconColor);
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Audio603964_activity_title);
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    AdLoader.load(this,
           (LinearLayout) findViewById(
                    R.id.contentAdLayout));
  }

  /**
   * Access is decided by the shared static policy object with the key "none".
   */
  @Override
  protected final boolean checkAccess() {
    return licenseChecker.isAllowed(this, "none");
  }

  @Override
  protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
  }

  /**
   * The share item is placed in the toolbar or removed depending on shareAsAction. The refresh
   * item is kept, and any deferred progress replayed, only when needRefreshAction is set;
   * otherwise refreshItem is nulled so startProgress defers instead.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareAsAction) {
      MenuItem shareItem =
              menu.findItem(R.id.share);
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
      refreshItem = menu.findItem(
              R.id.refresh);
      if (progressWhenReady) {
        startProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Cancels a running info lookup, stops the blinker and drops the service reference; unbinding
   * has already happened in onStop.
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
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean finished = false;
    int itemId = item.getItemId();
    // The scroll position is saved before re-expanding, so restoreListPosition can return to it
    // when the new list arrives.
    if (itemId == R.id.refresh) {
      saveListPosition();
      expandPlaylist();
      getEventName();
      getString(R.string.Audio603964_activity_title);
      Analytics.logEvent("Audio", "Refresh", "Audio603964");
      finished = true;

    } else if (itemId == R.id.stop) {
        if (audioService != null) {
          Intent controlIntent =
                  new Intent(audioService.getStopAction(),
                          null, this, audioService.getClass());
          startService(controlIntent);
        }
        finished = true;

    } else if (itemId == R.id.share) {
      // When the service is prepared, its now-playing text is shared, plus the URI for remote
      // items. Otherwise the list's current track is described. An empty result falls back to the
      // generic label.
      String nowPlaying = "";
      if (audioService != null
              && audioService.isPrepared()) {
        String statusText = audioService.getNowPlayingText();
        if (statusText != null && statusText.length() > 0
                && !statusText.equals(
                getString(R.string.no_track))) {
          nowPlaying = getString(R.string.listening_to, statusText);
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.isRemote()) {
          if (nowPlaying.length() > 0) {
            nowPlaying += " ";
          }
          nowPlaying += audioItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        AudioItem trackItem = playlist.getCurrentItem();
        nowPlaying = describeTrack(trackItem);
      }
      if (nowPlaying.length() == 0) {
        nowPlaying = getString(R.string.listening_to,
                TrackLabels.getLabel(Audio603964.this,
                        trackIndex));
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
      startActivity(intent);
      finished = true;

    } else if (itemId == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    } else if (itemId == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    } else if (itemId == R.id.repeat_mode_off) {
      // The repeat items act, and count as handled, only when a list exists; otherwise they go to
      // the superclass.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        finished = true;
      }
    } else if (itemId == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        finished = true;
      }
    } else if (itemId == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        finished = true;
      }
    } else if (itemId == R.id.goto_current_track) {
      Toast.makeText(Audio603964.this,
              R.string.no_current_track,
              Toast.LENGTH_LONG).show();
      finished = true;
    }
    return finished
            || super.onOptionsItemSelected(item);
  }

  /**
   * Inflates the controls, wires the buttons and list, and restores saved state. It then either
   * asks the manager service for the playlist, builds the playlist from resource arrays, or waits
   * for a manager job that is already running.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio603964_activity_title);
    ViewStub musicControlViewStub =
            (ViewStub) findViewById(
                    R.id.music_controls);
    if (musicControlViewStub != null) {
      musicControlViewStub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated layout keep its own id, which applyColors later finds as the
      // music_controls LinearLayout.
      musicControlViewStub.setInflatedId(View.NO_ID);
      View inflated = musicControlViewStub.inflate();
      if (inflated == null) {
        musicControlViewStub.setVisibility(View.GONE);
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
    ImageButton prev =
            (ImageButton) findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next =
            (ImageButton) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    ImageButton shuffle =
            (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    ImageButton repeat =
            (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(
            R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // True when the info dialog was showing, or a lookup item was saved; a pending info view asks
    // for a max age of 0 below.
    boolean trackInfoPending;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(
              "ShowingTrackInfo", false);
      trackInfoPending = showingTrackInfo;
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable(
              "GettingTrackInfo");
      if (trackInfoItem != null) {
        trackInfoPending = true;
      }
      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      expandablePlaylist = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    // Launch extras are read only on a fresh start, so recreation does not autoplay again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // When the manager is not already loading or expanding, an expandable list is loaded (max age
    // one day, or 0 while track info is pending) and a fixed list is built at once. When the
    // manager is busy, no new job starts and its broadcast will deliver the list.
    if (!Audio603964_PlaylistManager.isLoadingOrExpanding(this)) {
      expandablePlaylist = Playlist.isExpandable(this,
              R.array.Audio603964_track_types,
              R.array.Audio603964_track_files);
      if (expandablePlaylist) {
        needRefreshAction = true;
        long maxAgeMilliSecs = (!showingTrackInfo
                && !trackInfoPending) ? 86400000L : 0L;
        loadPlaylist(maxAgeMilliSecs);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio603964.this);
        expander.name = "Audio603964/playlist_69";
        expander = expander.addTracks(this,
                R.array.Audio603964_track_files,
                R.array.Audio603964_track_titles,
                R.array.Audio603964_track_descriptions,
                R.array.Audio603964_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        expandablePlaylist = Playlist.isExpandable(this,
                R.array.Audio603964_track_types,
                R.array.Audio603964_track_files);
        // After recreation the saved flags are already restored, so they are recomputed only on a
        // fresh start.
        needRefreshAction = expandablePlaylist;
      }
      if (Audio603964_PlaylistManager.isExpanding(this)) {
        startProgress();
      }
    }

    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.load(this,
           (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display =
            ((WindowManager) getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    applyThemeColors(0xFFFFFFFF);
  }

  /**
   * Binds the audio service with a START intent unless a bind is done or pending, binds the cache
   * service, and registers the three receivers with LocalBroadcastManager so only in-app
   * broadcasts arrive. Controls show the idle state until the service connects.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindPending) {
      bindPending = true;
      Intent serviceIntent =
              new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this,
                      AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
              "com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
      intentFilter.addAction(
              "com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction(
              "com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
      intentFilter.addAction(
              "com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
      intentFilter.addAction(
              "com.mivorio.dev528355.app507036.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = this.new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(
                audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
              "com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
              "com.mivorio.dev528355.app507036.Audio603964.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction(
              "com.mivorio.dev528355.app507036.Audio603964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction(
              "com.mivorio.dev528355.app507036.Audio603964.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction(
              "com.mivorio.dev528355.app507036.Audio603964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction(
              "com.mivorio.dev528355.app507036.Audio603964.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    updateControls();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * The list position is saved on every pause, so it survives even if the activity is destroyed
   * without onStop.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    retainingConfig = false;
  }

  /**
   * Checks the submenu entry that matches each current mode before the menu shows; unknown repeat
   * modes check "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(
            R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int btnId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off :
                R.id.shuffle_mode_on;
        item = submenu.findItem(btnId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int btnId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            btnId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            btnId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        item = submenu.findItem(btnId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Group ids here match those in onContextItemSelected and the item id carries the position.
   * Invalid positions get no menu, and the ringtone entry needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
    if (playlist != null
            && playlist.isValidIndex(position)) {
      AudioItem track = playlist.getItem(position);
      if (track != null) {
        contextMenu.setHeaderTitle(track.title);
        contextMenu.add(6, position, 0,
                R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled
              && hasTelephony()) {
        contextMenu.add(1, position, 0,
                R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        contextMenu.add(2, position, 0,
                R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        contextMenu.add(3, position, 0,
                R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        contextMenu.add(4, position, 0,
                R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * An expandable list is saved unless the manager is already saving or expanding. Then the task
   * is cancelled, both services are unbound, all receivers are unregistered and the view caches
   * that get looked up again are cleared.
   */
  @Override
  public void onStop() {
    super.onStop();
    // Save the expanded playlist
    if (expandablePlaylist && !Audio603964_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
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
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    titleView = null;
    seekBar = null;
    stopProgress();
  }

  /**
   * The keys match those read back in onCreate. The info dialog's scroll offset is read from its
   * scroll view only while the dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo
            && trackInfoView != null) {
      View v = trackInfoView.findViewById(
              R.id.scrollview);
      if (v != null) {
        trackInfoScrollY = v.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", expandablePlaylist);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * The result code is not trusted. The permission is checked again, and if it was granted the
   * pending request resumes with the storage permission step; otherwise it is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
          setAsSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
        }
      } else {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * The request code is the sound type from setAsSoundWithPermission. An empty result array means
   * the request was cancelled. The pending pair is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * When the activity returns from the background with an expandable list, an expanded status
   * triggers a new expansion and a saved status reloads the file with a one-day max age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (expandablePlaylist) {
      AdLoader.reset();
      PlaylistStatus status = Audio603964_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Dialog 2 shows the gathered track info and dialog 3 is an indeterminate progress dialog shown
   * during a lookup. The activity creates each once and reuses it until removeDialog;
   * onPrepareDialog refills it every time it is shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2:
        {
          LayoutInflater layoutInflater =
                  LayoutInflater.from(Audio603964.this);
          trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
          dialog = new AlertDialog.Builder(
                          Audio603964.this).setCancelable(true).
                          setView(trackInfoView).
                          setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                              showingTrackInfo = false;
                            }
                          }).
                          setOnCancelListener(
                                  new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                      showingTrackInfo = false;
                                    }
                                  }
                          ).create();
        }
        break;

      case 3:
        {
          ProgressDialog progress = new ProgressDialog(this);
          dialog = progress;
          progress.setMessage(getString(R.string.getting_track_info));
          progress.setIndeterminate(true);
          // Cancelling the progress dialog stops a running lookup and forgets its item, so no info
          // dialog follows.
          progress.setOnCancelListener(
            new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                  if (infoTask != null) {
                    infoTask.cancel(true);
                    infoTask = null;
                    trackInfoItem = null;
                    removeDialog(3);
                  }
                }
            }
          );
        }
        break;

      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        // Each section (artist, album, year, trackShoutcast, description) shows its heading,
        // divider and text only when its value is non-empty, and hides all three otherwise.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = (TextView) trackInfoView.findViewById(
                  R.id.title_text);
          if (textView != null) {
            String title = trackTitle;
            if (title == null || title.length() == 0) {
              title = getString(R.string.track_has_no_title);
            }
            textView.setText(title);
          }
          View heading =
                  trackInfoView.findViewById(
                          R.id.artist_heading);
          View line = trackInfoView.findViewById(
                  R.id.artist_line);
          TextView artistView = (TextView) trackInfoView.findViewById(
                  R.id.artist_text);
          if (trackArtist != null && trackArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
              if (artistView != null) {
                artistView.setText(trackArtist);
                artistView.setVisibility(View.VISIBLE);
              }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
              if (artistView != null) {
                artistView.setVisibility(View.GONE);
              }
          }
          heading =
                  trackInfoView.findViewById(
                          R.id.album_heading);
          line = trackInfoView.findViewById(
                  R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(
                  R.id.album_text);
          if (trackAlbum != null && trackAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
              if (albumView != null) {
              albumView.setText(trackAlbum);
                albumView.setVisibility(View.VISIBLE);
              }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
              if (albumView != null) {
                albumView.setVisibility(View.GONE);
              }
          }
          heading = trackInfoView.findViewById(
            R.id.year_heading);
          line = trackInfoView.findViewById(
            R.id.year_line);
          TextView yearView = (TextView) trackInfoView.findViewById(
            R.id.year_text);
          if (trackYear != null && trackYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (yearView != null) {
              yearView.setText(trackYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (yearView != null) {
              yearView.setVisibility(View.GONE);
            }
          }
          heading =
                  trackInfoView.findViewById(
                          R.id.shoutcast_heading);
          line = trackInfoView.findViewById(
                  R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(
                  R.id.shoutcast_text);
          if (trackShoutcast != null && trackShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
              if (shoutcastView != null) {
                shoutcastView.setText(trackShoutcast);
                shoutcastView.setVisibility(View.VISIBLE);
              }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
              if (shoutcastView != null) {
                shoutcastView.setVisibility(View.GONE);
              }
          }
          heading =
                  trackInfoView.findViewById(
                          R.id.description_heading);
          line = trackInfoView.findViewById(
                  R.id.description_line);
            TextView descriptionView = (TextView)
                  trackInfoView.findViewById(R.id.description_text);
          if (trackDescription != null && trackDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
              descriptionView.setText(trackDescription);
              descriptionView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)
                      trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after layout, when the restored offset can take
                // effect.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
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
            if (descriptionView != null) {
              descriptionView.setVisibility(View.GONE);
            }
          }
        }
        break;

      case 3:
        // Live streams go to StreamInfoTask unless the URL equals lastBadUrl, in which case empty
        // stream info shows at once. Assets are opened from the asset folder, and other items go
        // to FileInfoTask with their URI. With no item, a failure toast is posted.
        final AudioItem audioItem = trackInfoItem;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            if (isNewUrl(audioItem.uri)) {
              trackInfoItem = audioItem;
              StreamInfoTask.ResultListener streamListener = new Audio603964StreamInfoListener(this, audioItem);
              StreamInfoTask task = new StreamInfoTask(streamListener);
              infoTask = task;
              task.execute(new String[]{audioItem.uri});
              return;
            }
            showStreamInfo(audioItem, TrackInfo2.empty());
            return;
          }
          trackInfoItem = audioItem;
          TrackInfoListener listener = new Audio603964FileTrackInfoListener(this, audioItem);
          if (audioItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            infoTask = task;
            try {
              String fileName = audioItem.uri;
              String folder = playlist != null ? playlist.folder : null;
              // For example, folder "music" and URI "a.mp3" give "music/a.mp3"; with a null or
              // empty folder the URI is used alone.
              String filename = folder != null && !"".equals(folder)
                      ? folder + "/" + fileName : fileName;
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Audio603964FallbackTrackInfoRunnable(this, audioItem));
              }
            }
            return;
          }
          FileInfoTask task = new FileInfoTask(listener);
          infoTask = task;
          task.execute(new String[]{audioItem.uri});
          return;
        }
        if (handler != null) {
          handler.post(new Audio603964TrackInfoFailureToast(this));
        }
        break;

    default:
      break;
    }
  }

  /** Brings the cache states of the playlist's items in line with the files and the player. */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute; doInBackground reads it without a null check.
     */
    Audio603964 activity;

    /**
     * Runs off the main thread. For each tracked URI in the list it makes the downloaded flag
     * agree with the cached file and the cache setting, starts queued downloads when auto-download
     * is on, marks stale PLAYING or STREAMING entries as STOPPED and sets the current track's
     * state from the player. It returns whether anything changed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist list = activity.playlist;
      boolean changed = false;
      if (list != null && activity.cacheService != null) {
        boolean storageAvailable = CacheSettings.isCacheEnabled();
        boolean downloadsAllowed = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = playingThisPlaylist
                  ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              boolean isCurrent = track.isSameAs(currentItem);
              if (activity.cacheService.isTracked(uri)) {
                CacheItem cached = activity.cacheService.getCacheItem(uri);
                if (cached.downloaded) {
                  // A file marked downloaded loses the mark when caching is off or the file is
                  // gone.
                  if (!(storageAvailable && activity.isCachedFileAvailable(cached.fileName))) {
                    activity.cacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.isCachedFileAvailable(cached.fileName)) {
                    activity.cacheService.setDownloaded(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cached.state;
                if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (track.isCacheable() && !track.type.isLiveStream()) {
                    activity.cacheService.startDownload(track.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        && (!playingThisPlaylist || !isCurrent)) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track becomes STREAMING or PLAYING while playing and PAUSED while
              // paused; in any other player state its entry is left unchanged.
              if (playingThisPlaylist && isCurrent) {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // With no audio service bound, only the downloaded flag and DOWNLOADED state are
          // reconciled; playback states are left alone.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String uri = track.uri;
              if (activity.cacheService.isTracked(uri)) {
                CacheItem cached = activity.cacheService.getCacheItem(uri);
                if (cached.downloaded) {
                  if (storageAvailable && activity.isCachedFileAvailable(cached.fileName)) {
                    continue;
                  }
                  activity.cacheService.setDownloaded(uri, false);
                } else {
                  if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFileAvailable(cached.fileName)) {
                    activity.cacheService.setDownloaded(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the main thread; the rows are redrawn only when the pass changed something and was
     * not cancelled.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapterObj = activity.recyclerView.getAdapter();
        if (adapterObj != null) {
          adapterObj.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Request code for the write-settings screen; it differs from the permission request codes 1 to
   * 3, so onActivityResult can recognise the return.
   */
  static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  /**
   * Called by the track-info callbacks (Audio603964FileTrackInfoListener,
   * Audio603964FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
   * dropped so cancelling has nothing left to stop.
   */
  void resetTrackInfo() {
    infoTask = null;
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
