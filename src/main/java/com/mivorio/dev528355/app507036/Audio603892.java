/*
 * Shows a list of audio tracks defined by resource arrays and drives playback through a bound
 * AudioService. The seek bar, time labels, title, play and pause buttons and the shuffle and
 * repeat indicators are kept in step with that service. The playlist is either built in place in
 * onCreate or loaded, expanded and saved by the Audio603892_PlaylistManager service. That service
 * hands the list over through its static current-playlist slot and reports back with local
 * broadcasts, which PlaylistManagerReceiver turns into a new playlist field that is then pushed to
 * the player. onStart binds the player and cache services and registers the receivers, and onStop
 * undoes all of it, so the bound flags only hold between those two calls. Shuffle and repeat
 * choices persist in shared preferences and are read back on every query, and per-track context
 * menu entries lead to a track-info lookup, sound setting, sharing or cache actions.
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
 * Acts as its own click listener for the control bar, and as the row click and row context-menu
 * listener handed to the PlaylistAdapter.
 */
public class Audio603892
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  private static boolean firstTime = true;
  /**
   * Static, so one policy object is shared by every instance of this activity; checkAccess asks it
   * whether this screen may be shown.
   */
  private static MivorioActivity.AccessPolicy interstitialGate = new MivorioActivity.AccessPolicy();
  /**
   * Last background color passed to applyColors other than -1; it is painted onto the music
   * controls bar.
   */
  private int musicControlsColor;
  /**
   * Mirror of the text last written to the title label by setTrackTitle, kept even when the label
   * is missing. It survives recreation through the saved state and is compared against the
   * no_track string to decide whether the title may be overwritten.
   */
  private String statusText;
  /**
   * Set only by onServiceConnected and cleared only in onDestroy, so after an unbind it can still
   * point at the service while serviceBound is false; every use checks it for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  /**
   * True from the cache service connecting until onStop unbinds it or the connection drops.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * onStop cancels and drops it.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState
   * look up its text fields and scroll view.
   */
  View trackInfoView;
  /**
   * Vertical scroll of the info dialog. It is saved only while the dialog is showing, reapplied
   * after the description is laid out, and reset to 0 by each new lookup.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by the info dialog. fillTrackInfo sets them, onSaveInstanceState and onCreate
   * carry them across recreation, and onPrepareDialog hides each section whose text is null or
   * empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info lookup is under way. It is saved as a parcelable, and when restored it makes
   * onCreate pass a maximum age of 0 to loadPlaylist.
   */
  AudioItem pendingItem;
  /**
   * The running lookup task; cancelled when the progress dialog is cancelled or in onDestroy, and
   * dropped once results arrive.
   */
  TrackInfoTask metadataTask;
  /**
   * Uri checked by hasNewHtml: a live stream whose uri equals it gets an info dialog with no
   * stream data instead of a stream lookup. Volatile, so a write on one thread is seen by reads on
   * another.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist goes through the manager service (load, expand, save) instead of being
   * built in place; onRestart and onStop act only when it is set.
   */
  private boolean playlistExpandable;
  /**
   * When set, track 0 plays as soon as both the playlist and the service are present. onCreate
   * clears it, and whichever of refreshPlaylistAdapter or onServiceConnected acts on it clears it
   * again.
   */
  private boolean pendingAutoPlay;
  /**
   * Set while a configuration change retains the instance, cleared again in onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until onCreateOptionsMenu runs, and kept null when the menu has no refresh action.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh animation requested before the menu item existed, so onCreateOptionsMenu can
   * start it later; saved across recreation.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; set whenever the playlist turns out to be
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * True from showTrackInfo until the info dialog is dismissed with OK or cancelled.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private TrackInfoLoader cacheHelper;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Index handed to TrackLabels.getLabel for the share text when no now-playing text could be
   * built; starts at -1.
   */
  int currentIndex = -1;
  /**
   * Permission flow state: the sound type code (1 ringtone, 2 notification, 3 alarm) and the track
   * index waiting for a grant. Both are -1 when nothing is pending and are set and cleared
   * together.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Re-read from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tint for play, pause, previous, next, the time and title labels, and for an active shuffle or
   * repeat indicator; applyThemeColors replaces both this and indicatorColor during onCreate.
   */
  private int accentColor = -536870913;
  /**
   * Tint of an inactive shuffle or repeat indicator.
   */
  private int indicatorColor = -536870913;
  /**
   * serviceBound is true while the player connection is up. bindRequested is set as soon as a bind
   * is issued, so onStart does not bind again while the connection is still pending; onStop clears
   * both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Switches for the context-menu entries and for the share action in the options menu.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean contextShareEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Blink phase: on each tick the label takes the state this flag names and the flag flips, so the
   * label alternates between shown and hidden.
   */
  private boolean titleBlinkVisible = false;
  /**
   * Bound to the looper of the thread that constructs the activity, the main thread, so runnables
   * posted to it may touch views.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read once in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
   * means none, and the first code that plays it also resets it.
   */
  private int autoPlayTrack = -1;
  /**
   * Connection to the player service. On connect it refreshes the controls and reconciles this
   * screen's playlist with the one the service holds before any auto-play runs.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service object; the null checks below allow for
      // get() returning null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      // Runs before the playlist reconciliation, so a service already playing this playlist is
      // shown at once.
      refreshPlaybackUi();
      // A service paused on this playlist makes the elapsed time blink.
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Same playlist: the screen adopts the service's instance, so both share one current
          // index and order. A service holding a different, non-empty playlist is left alone and
          // nothing is replaced.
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
          // The service holds no playlist or an empty one: it is given this screen's playlist
          // without starting playback.
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
        }
        // An explicit track from the launching intent wins over pendingAutoPlay; both are cleared
        // so a later reconnect does not play again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
      // Indicators are repainted after any playlist swap above.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag drops; audioService keeps its last value.
      serviceBound = false;
    }
  };
  /**
   * Connection to the cache service. On connect it selects the service's data file and then merges
   * this activity's own cache file into it, in that order.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeCache("Audio603892_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheHelper = null;
    }
  };
  // Toggles the elapsed time label while playback is paused.
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null) {
        if (titleBlinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });
  /**
   * Polls the player once a second: it writes the position into the seek bar and elapsed label,
   * and reposts itself only while the service reports playing, so the chain ends by itself on
   * pause or stop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null && seekBar != null) {
        int position = audioService.getCurrentPosition();
        // -1 means no position is available; the label then shows 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * When the menu item exists the action view is expanded at once; otherwise the request is kept
   * in progressWhenReady and replayed by onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  /**
   * Also clears a deferred request, so a later menu creation does not start the animation.
   */
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * Brings the control bar in line with the player. When the service is playing this screen's
   * playlist the seek bar is enabled, sized to the duration and set to the position, the updater
   * chain starts if playing, and play or pause is chosen; otherwise every control is reset to the
   * idle no-track state and the rows are redrawn.
   */
  private void refreshPlaybackUi()
  {
    // Looked up on every call because onStop drops the reference.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        // Before the player is prepared there is no duration, so only the progress is zeroed.
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The title is rewritten only when no label is cached, no status exists yet, or the
          // status is the no-track text; playTrack and onStop clear the cached label to force a
          // rewrite. Other texts, such as an error message from the receiver, stay.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String positionText;
          if (position != -1) {
            seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          // A duration of -1 shows 0:00.
          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Registered again on every call. Only user drags seek, and only while the service still
        // plays this playlist; the elapsed label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        setPlayPauseVisible(audioService.isPlaying());
        return;
      }
      // Idle state, for a missing service or one playing another playlist.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      setPlayPauseVisible(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The playlist reaches the manager through Audio603892_PlaylistManager.setCurrentPlaylist, not
   * through the intent, which names only the action and the JSON file; completion comes back as a
   * PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.action.SAVE", null, this, Audio603892_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603892_playlist.json");
    Audio603892_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Leaves the label visible, whatever blink phase it stopped in.
   */
  private void stopBlinking()
  {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking()
  {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Formats a track as the listening_to string around "title (artist, album, year)", leaving out
   * empty parts and dropping the parentheses when all three are empty. For example title Song,
   * artist A and year 1999 give "Song (A, 1999)", and album B alone gives "Song (B)". A remote
   * item gets a space and its uri appended; an item without a title uses just its uri, and a null
   * item an empty text.
   */
  private String buildNowPlayingText(AudioItem item)
  {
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
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            String withArtist = details + artist;
            details = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Asks the manager to load the saved playlist file. onCreate passes 86400000 ms, one day, or 0
   * while a track-info dialog is showing or pending, and onRestart passes one day. The outcome
   * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to an expansion.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.action.LOAD", null, this, Audio603892_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603892_playlist.json");
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * TrackInfo2.empty() is compared by identity, so only that shared instance counts as no info.
   * With info, the title gets two line breaks and the stream's song title appended, and the stream
   * block lists status, current and unique listeners, peak, maximum and bitrate, one per line.
   * Artist, album and year are always cleared, so onPrepareDialog hides those sections.
   */
  private void fillTrackInfo(AudioItem item, TrackInfo2 info)
  {
    String shoutcastText;
    if (info != null && info != TrackInfo2.empty()) {
      String separator = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Called with lookup results, and with TrackInfo2.empty() for a live stream whose uri equals
   * lastBadHtml. The task and pending item are dropped at once, so a cancel or a saved state no
   * longer refers to the finished lookup; the dialog work is posted to the handler.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    metadataTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog discards the progress dialog instance, so the next lookup builds it
          // afresh.
          removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current icon with the
   * accent tint; any other value gets the icon and inactive tint and returns early.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = indicatorColor;
          break;
        case SHUFFLE:
          color = accentColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to this screen's playlist and to the service's, persists it under
   * PLAYLIST_MODE and optionally toasts. When both fields hold one playlist object, as after
   * onServiceConnected adopts the service's list, the first shuffle already reorders it,
   * hasSameOrder is then true, and it is not shuffled twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
      servicePlaylist.shuffleMode = mode;
      // The service list is reshuffled only when its order differs from this screen's, or when
      // there is no local playlist.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes the preference file before returning.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF: plain icon, inactive tint. ONE_TRACK: repeat-one icon, accent tint. ALL_TRACKS: plain
   * icon, and its colorPrimary filter is replaced by the accent tint after the switch, so it
   * differs from OFF by color and from ONE_TRACK by icon.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = indicatorColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = accentColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service gets the mode before the local playlist; the choice then persists under
   * REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getPlayerPreferences();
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
   * Both buttons share one listener, which tells them apart by its which argument; the cancel
   * listener covers a dialog closed without a button.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only while playing this activity's
   * playlist.
   */
  private void setPlayPauseVisible(boolean playing)
  {
    boolean showPause = playing && isPlayingCurrentPlaylist();
    // Buttons are found on first use and cached; onStop does not clear these two.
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
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  private boolean isCachedFilePresent(String fileName)
  {
    // True only with a bound cache service, a non-empty name, and an existing file at the path the
    // service gives for that name.
    return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
  }

  private boolean hasNewHtml(String uri)
  {
    // True for any non-null uri other than lastBadHtml; with lastBadHtml null every non-null uri
    // counts as new.
    return uri != null && !uri.equals(lastBadHtml);
  }

  private void requestWritePermission(int requestCode, int trackIndex)
  {
    // The request is stored before anything else, so the rationale dialog and
    // onRequestPermissionsResult can find it. The codes 1, 2 and 3 also serve as permission
    // request codes, which lets onRequestPermissionsResult map a result back to a sound type.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // When the permission is already held, the sound is
    // set at once and the pending fields are cleared.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
              // Any other button drops the pending request.
              case DialogInterface.BUTTON_POSITIVE:
                // Uses the stored code, since this listener runs after the method has returned.
                ActivityCompat.requestPermissions(Audio603892.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                return;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // No rationale needed: the system prompt appears and the answer arrives in
      // onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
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
      default:
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Hands a freshly loaded or expanded playlist to the service while keeping the track the service
   * is on. Callers assign the field first, so playlist and newPlaylist are the same object here.
   * Otherwise the index is carried over, the player state is copied into the new list, and the
   * service takes it.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.sync();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            // The service holds an unrelated playlist: return without calling setPlaylist.
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only while it still points, in the new list, at the item
          // the service is playing.
          if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
            // Example: the service plays item X at index 3, but in the new list X sits at 5, so
            // indexOf yields 5. If the object is not found the uri is tried, and if that fails too
            // the index stays -1, which isValidIndex rejects, so the new list keeps its own index.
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
        newPlaylist.playerState = audioService.getState();
      }
      // Also reached when the service had no playlist at all.
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * One Toast is reused, so a quick run of messages replaces the text instead of queueing.
   */
  private void showToast(String message)
  {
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
   * Opens the system screen that lets this package modify system settings, with request code 50;
   * onActivityResult continues with the stored code and track if the grant was given. Any button
   * other than OK, or a cancel, drops the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
            startActivityForResult(intent, 50);
            return;
          }
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  private void setTotalTimeText(String text)
  {
    // Looked up on first use and cached for later calls.
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * -1 means derive the accent from the toolbar theme's text color; without that theme attribute
   * the accent keeps its old value. The inactive tint is the theme's secondary text color derived
   * from the accent, or the accent itself without a theme. Every control present in the layout is
   * then tinted.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1) {
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
        accentColor = color;
      }
    } else {
      accentColor = color;
    }
    indicatorColor = accentColor;
    int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), accentColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(accentColor);
    }
    TextView currentView = (TextView) findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(accentColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView) findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(accentColor);
    }
  }

  /**
   * Checks run in this order: storage, playlist, index, live stream, then phone support for
   * ringtones only. Each failure shows a long toast.
   */
  private void setAsSound(int trackIndex, int soundType)
  {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // SetRingtoneService does the work; its RINGTONE_SET or ERROR broadcast reaches
          // SetRingtoneReceiver.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Moves the local index even when nothing is played. Playback starts only when the adapter has
   * an item at that index and the service object exists: the service takes the playlist, its retry
   * count and auto-resume are reset, and a play intent carries the index.
   */
  private void playTrack(int index)
  {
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
      // Dropping the cached label lets refreshPlaybackUi write the new track's title.
      trackTitleView = null;
      // With a service object left from an earlier binding but no binding now, a new bind is made
      // and the controls are refreshed from onServiceConnected instead.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  private void setTrackTitle(String text)
  {
    // Stored even when the label is not in the layout, so it is still saved and compared later.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Alarm is tested first, then ringtone and notification; any other type throws
   * IllegalArgumentException. setAsSound callers pass only those three RingtoneManager types.
   */
  private String soundTypeLabel(int soundType)
  {
    int labelResId;
    if (soundType != RingtoneManager.TYPE_ALARM) {
      switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
          labelResId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          labelResId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
      }
    } else {
      labelResId = R.string.alarm_sound;
    }
    return getString(labelResId);
  }

  private static String eventName()
  {
    // Yields the text audio_event.
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Asks the manager to rebuild the playlist from the track resource arrays. A playlist carrying
   * the name, current modes and owner class, with no tracks added here, is registered as current;
   * the array ids travel in the intent, and the manager is told to save after expanding. The
   * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio603892_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio603892/playlist_35";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClass = getClass().getName();
    Audio603892_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603892_track_files);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603892_track_titles);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603892_track_descriptions);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603892_track_types);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603892_playlist.json");
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use, passing this activity as context, context-menu listener and
   * click listener, or hands the new playlist to the existing one; then it scrolls to the saved
   * position and runs any pending auto-play.
   */
  private void refreshPlaylistAdapter()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603892));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    // Without a playlist or service both auto-play requests stay pending for onServiceConnected.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Plays only when the service is stopped, or paused on a different playlist, so running
        // playback of this list is not cut; && binds tighter than ||. autoPlayTrack is reset even
        // when nothing plays.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!pendingAutoPlay) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      pendingAutoPlay = false;
    }
  }

  private void resetProgress()
  {
    // The bar is looked up again when onStop has dropped it.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Holds the shuffle and repeat modes; the list position goes to the activity's own
   * getPreferences file instead.
   */
  private SharedPreferences getPlayerPreferences()
  {
    return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", MODE_PRIVATE);
  }

  /**
   * loadRepeatMode returns a value whenever the preferences exist, defaulting to OFF, so the
   * playlist, service and OFF fallbacks apply only when getSharedPreferences yields null. A stored
   * name that is not a RepeatMode makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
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
   * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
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

  private Playlist.RepeatMode loadRepeatMode()
  {
    SharedPreferences preferences = getPlayerPreferences();
    return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode loadShuffleMode()
  {
    SharedPreferences preferences = getPlayerPreferences();
    return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
   */
  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int index = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
   * stored as 0. With a playlist, its player state and current track are stored next to the
   * position.
   */
  private void saveListPosition()
  {
    if (layoutManager != null) {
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
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Reads the modes through the getters, so stored preferences win over the playlist.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Guard used by most UI code: the service exists and its playlist is the same as this screen's.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    // Before API 23 (M) there is no separate write-settings grant, so the answer is true.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as having a phone.
   */
  private boolean hasPhoneService()
  {
    // "phone" is the telephony service name.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted()
  {
    // "mounted" is the MEDIA_MOUNTED state.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * A background of -1 leaves the controls bar as it is; the foreground color, -1 included, goes
   * to applyThemeColors.
   */
  @Override
  protected final void applyColors(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1) {
      musicControlsColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(musicControlsColor);
      }
    }
    applyThemeColors(foregroundColor);
  }

  /**
   * Adds entries only for a valid position. Each entry's item id is the row position and its group
   * id the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
   * onContextItemSelected decodes; the ringtone entry also needs a device with phone service.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasPhoneService()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (contextShareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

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

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    eventName();
    getString(R.string.Audio603892_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio603892");
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio603892_activity_title);
  }

  @Override
  protected final boolean checkAccess()
  {
    return interstitialGate.isAllowed(this, "none");
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If the grant
   * is now present and a request is pending, the flow continues into the storage permission step;
   * without the grant the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestWritePermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Control bar handler. Play sends the playlist's current index, or 0 without a playlist.
   * Previous and next go to the service only while it plays this list; otherwise they only move
   * the local index and redraw the rows, or show an error toast with no playlist.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
        startService(intent);
        eventName();
        getString(R.string.Audio603892_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603892");
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        return;
      }
      if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else if (id == R.id.indicator_shuffle) {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    } else if (id == R.id.indicator_repeat) {
      switch (getRepeatMode()) {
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
   * The item id is the row position and the group id the action; items with id -1 and unknown
   * groups go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // Info: the item is remembered and dialog 3 is shown; onPrepareDialog then starts the lookup
    // for pendingItem.
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem item = playlist.getItem(itemId);
        if (item != null) {
          pendingItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
      // Sound entries: without the write-settings grant the settings screen comes first, with it
      // the storage permission step runs. A disabled entry does nothing but the event still counts
      // as handled.
      case 1:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            requestWritePermission(1, itemId);
            break;
          }
          requestWriteSettingsPermission(1, itemId);
        }
        break;
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestWritePermission(2, itemId);
            break;
          }
          requestWriteSettingsPermission(2, itemId);
        }
        break;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestWritePermission(3, itemId);
            break;
          }
          requestWriteSettingsPermission(3, itemId);
        }
        break;
      case 4:
        if (contextShareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
              String nowPlaying = buildNowPlayingText(item);
              // Falls back to a TrackLabels text when the built text is empty.
              String shareText = nowPlaying.length() == 0 ? getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex)) : nowPlaying;
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      // Download then play, only for cacheable items that are not live streams. A pending play
      // intent for this row, with the playlist id, the manager's action prefix, the title and a
      // pending playlist load intent, goes to the cache service with the download request. Each
      // PendingIntent gets its own request code from IdGenerator, so the two do not replace each
      // other.
      case 11:
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = item.title;
            Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio603892_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
            }
            Intent loadIntent = Audio603892_PlaylistManager.createLoadIntent(this, "Audio603892_playlist.json");
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // Bound cache service: direct call; otherwise the same request goes through a
              // DOWNLOAD intent with AUTOPLAY set.
              if (cacheService != null) {
                cacheService.download(item.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              eventName();
              getString(R.string.Audio603892_activity_title);
              Analytics.logEvent("Audio", "Play", "Audio603892");
              break;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;
      // Download without playing, through the bound service or a DOWNLOAD intent with AUTOPLAY
      // false.
      case 12:
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            if (cacheService == null) {
              Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
              startService(downloadIntent);
              break;
            }
            cacheService.startDownload(item.uri);
          }
        }
        break;
      case 13:
        if (playlist != null && cacheService != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            cacheService.cancelDownload(item.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(itemId);
        eventName();
        getString(R.string.Audio603892_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603892");
        break;
      // Pause and stop act only on the row that is the current track of the playlist the service
      // is playing.
      case 16:
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // Rewind: the playing current track seeks to 0, and for any row the cache service's stored
      // position is reset to 0. Rows are redrawn only when something changed.
      case 18:
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setPosition(playlist.getUri(itemId), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.setPosition(playlist.getUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the cached copy, through the bound service or a DELETE intent.
      case 19:
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            if (cacheService == null) {
              Intent deleteIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", item.uri);
              startService(deleteIntent);
              break;
            }
            cacheService.deleteCacheEntry(item.uri);
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Wires the control bar and list, restores dialog and menu state from a saved bundle, reads
   * auto-play only on a fresh start, then either starts a playlist load through the manager or
   * builds the playlist in place.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio603892_activity_title);
    // The controls come from a ViewStub; NO_ID keeps the inflated layout's own id, and a failed
    // inflation hides the stub.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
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
    boolean trackInfoPending;
    if (savedInstanceState != null) {
      // trackInfoPending is true when the info dialog was showing or a lookup was in progress;
      // either makes the load below pass a maximum age of 0.
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        trackInfoPending = true;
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
    } else {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    // Only a fresh start reads the extras, so a recreation does not play the track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;
    // While the manager is busy nothing new is started; on a fresh start expandability is read
    // from the resources, and a running expansion shows the refresh animation.
    if (!Audio603892_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio603892_track_types, R.array.Audio603892_track_files);
      // Expandable: the list comes from the manager and PlaylistManagerReceiver installs it.
      // Otherwise it is built here with the stored modes and shown at once.
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio603892/playlist_35";
        Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio603892_track_files,
            R.array.Audio603892_track_titles, R.array.Audio603892_track_descriptions, R.array.Audio603892_track_types);
        trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = getRepeatMode();
        trackExpander.ownerClass = getClass().getName();
        playlist = trackExpander.build();
        refreshPlaylistAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio603892_track_types, R.array.Audio603892_track_files);
      }
      if (Audio603892_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // "window" is the window service name.
    Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }
    // -1 derives the colors from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Managed dialogs: 2 is the track-info dialog around trackInfoView, 3 the indeterminate progress
   * shown during a lookup. Both are filled in onPrepareDialog, which runs on every showDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            // Cancelling the progress stops the lookup and removes dialog 3 so a later lookup
            // builds a fresh one; with no task running nothing happens.
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * The refresh item is kept only when the playlist can be
   * refreshed. A deferred refresh animation starts once the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // With sharing on, the share item is forced into the action bar with its icon; otherwise it is
    // removed.
    if (shareActionEnabled) {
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
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(menuInflater, menu);
  }

  @Override
  public void onDestroy()
  {
    // Stops the lookup and the blinking and drops the service reference before the superclass
    // tears down.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    if (blinker != null) {
      blinker.stop();
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Shuffle entries report false after handling, so the superclass also sees them; the repeat
   * entries act only with a playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        eventName();
        getString(R.string.Audio603892_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio603892");
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share: {
        String shareText = "";
        // Share text comes from the player when it is prepared, skipping the no_track text and
        // appending a remote item's uri; otherwise from the playlist's current item; if still
        // empty, from TrackLabels.
        if (audioService != null && audioService.isPrepared()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildNowPlayingText(playlist.getCurrentItem());
        }
        String text = shareText.length() == 0 ? getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex)) : shareText;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", text);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(menuItem);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // The list position is saved each time the screen leaves the foreground.
    saveListPosition();
    retainingConfig = false;
  }

  /**
   * Dialog 2 shows each section only when its text is non-empty, with track_has_no_title as the
   * title fallback. Dialog 3 starts the lookup that suits pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after layout, when the description's height is known.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      final AudioItem item = this.pendingItem;
      if (item != null) {
        // Live stream: a stream status lookup, unless its uri equals lastBadHtml, in which case
        // the dialog shows without stream info.
        if (item.type.isLiveStream()) {
          if (hasNewHtml(item.uri)) {
            this.pendingItem = item;
            StreamInfoTask.ResultListener streamListener = new Audio603892StreamInfoListener(this, item);
            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
            metadataTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, TrackInfo2.empty());
          return;
        }
        this.pendingItem = item;
        TrackInfoListener tagListener = new Audio603892FileTrackInfoListener(this, item);
        // Asset: the file descriptor is opened under the playlist folder when one is set, so
        // folder f and uri t.mp3 give f/t.mp3. An IOException drops the lookup and posts the
        // fallback runnable.
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(tagListener);
          metadataTask = assetTask;
          try {
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            metadataTask = null;
            this.pendingItem = null;
            if (handler != null) {
              handler.post(new Audio603892FallbackTrackInfoRunnable(this, item));
            }
            return;
          }
        }
        // Any other item: a file lookup on its uri.
        FileInfoTask remoteTask = new FileInfoTask(tagListener);
        metadataTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      // No pending item: a failure toast is posted.
      if (handler != null) {
        handler.post(new Audio603892TrackInfoFailureToast(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the submenu entry that matches the stored shuffle mode, and below the stored repeat
    // mode.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        int checkedId = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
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

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Requests 1 to 3 come from requestWritePermission; a grant sets the stored track as that
    // sound. The pending request is cleared in every case.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
  protected void onRestart()
  {
    super.onRestart();
    // For an expandable playlist the ad loader is reset and the manager status decides: EXPANDED
    // rebuilds from resources, SAVED reloads the file with a one-day maximum age, any other status
    // does nothing.
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Audio603892_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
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
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being retained across a configuration change.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Mirrors the keys onCreate reads. The dialog scroll is captured only while the info dialog is
    // showing; otherwise the last value is saved.
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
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
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart()
  {
    // Binds the player unless bound or a bind is pending, binds the cache service, registers the
    // three receivers with the local broadcast manager, and refreshes the controls; each receiver
    // is registered once until onStop clears it.
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
      // Context.BIND_AUTO_CREATE: the service is created if it is not running.
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
      IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    refreshPlaybackUi();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // Saves the playlist when expandable and the manager is idle, cancels the cache sync, unbinds
    // both services, unregisters the receivers and drops the cached views so onStart looks them up
    // again.
    if (playlistExpandable && !Audio603892_PlaylistManager.isSavingOrExpanding(this)) {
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
      unbindService(cacheServiceConnection);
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
    stopRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint() {}

  /**
   * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService while the activity is
   * started.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Installs playlists coming back from the manager and starts an expansion when no saved list
   * could be loaded.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean updateService = true;
      if (loaded) {
        // Decided before the field changes: the service is given the playlist again below only if
        // it exists and holds no playlist or the same one.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        // The modes are read before the playlist is replaced, since the getters fall back to the
        // current playlist, and are then carried onto the new list.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio603892_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIndicators();
          // The loaded list is written back through the manager.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
        return;
      }
      if ("com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved list: rebuild from the resource arrays.
        expandPlaylist();
        return;
      }
      // Same installation as for PLAYLIST_LOADED but without writing back, since the expansion
      // request already asked the manager to save; the refresh animation stops.
      if ("com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio603892_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIndicators();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        stopRefreshAnimation();
        return;
      }
      // PLAYLIST_SAVED needs no action; an ERROR with status ERROR_EXPANDING ends the refresh
      // animation.
      if (!"com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev528355.app507036.Audio603892.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
        if (status != null) {
          switch (PlaylistStatus.valueOf(status)) {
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

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Updates the controls from player broadcasts, ignoring all of them unless the player is on this
   * screen's playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
        intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
        // Preparing shows the pause button and zeroes the progress; Stopped resets the bar and
        // clears the title unless it already says no track; Playing refreshes everything; Paused
        // shows play and blinks. Rows are redrawn after every state.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            setPlayPauseVisible(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            setPlayPauseVisible(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
            setPlayPauseVisible(true);
            stopBlinking();
            break;
          case Paused:
            setPlayPauseVisible(false);
            startBlinking();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Position updates move the bar and label directly, between updater ticks.
      if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      // An empty or missing text becomes the no_track string; while stopped, a title other than
      // no_track is blanked.
      if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      // TRACK_CHANGED needs no action; an ERROR shows its message in the title.
      if (!"com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  // Reconciles the cache states of the playlist items with the files on disk and the player state.
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * The activity whose playlist and services are read.
     */
    Audio603892 audio;

    /**
     * Runs on a background thread. For every item the cache service tracks, a downloaded flag
     * without storage or file is cleared, and a DOWNLOADED state without the flag sets the flag if
     * the file exists or falls back to NONE. With a player present, queued items start downloading
     * when auto-download is on, PLAYING or STREAMING items that are not current become STOPPED,
     * and the current item gets STREAMING, PLAYING or PAUSED.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = audio.playlist;
      boolean changed = false;
      if (currentPlaylist != null && audio.cacheService != null) {
        boolean storageAvailable = CacheSettings.isCacheEnabled();
        boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
        if (audio.audioService != null) {
          boolean samePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
          // On another playlist the current item is AudioItem.empty(), so no row counts as
          // current.
          AudioItem currentItem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
          int count = audio.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem trackItem = audio.playlist.getItem(i);
            if (trackItem != null) {
              String uri = trackItem.uri;
              boolean isCurrent = trackItem.isSameAs(currentItem);
              if (audio.cacheService.isTracked(uri)) {
                CacheItem cacheItem = audio.cacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  if (!(storageAvailable && audio.isCachedFilePresent(cacheItem.fileName))) {
                    audio.cacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && audio.isCachedFilePresent(cacheItem.fileName)) {
                    audio.cacheService.setDownloaded(uri, true);
                  } else {
                    audio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                    audio.cacheService.startDownload(trackItem.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                  audio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              if (samePlaylist && isCurrent) {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (audio.audioService.isPlaying()) {
                  if (audio.audioService.isStreaming()) {
                    service = audio.cacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    service = audio.cacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  // A current item that is neither playing nor paused keeps its state.
                  if (!audio.audioService.isPaused()) {
                    continue;
                  }
                  service = audio.cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a player only the file checks run.
          int count = audio.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem trackItem = audio.playlist.getItem(i);
            if (trackItem != null) {
              String uri = trackItem.uri;
              if (audio.cacheService.isTracked(uri)) {
                CacheItem cacheItem = audio.cacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  if (storageAvailable && audio.isCachedFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  audio.cacheService.setDownloaded(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && audio.isCachedFilePresent(cacheItem.fileName)) {
                    audio.cacheService.setDownloaded(uri, true);
                  } else {
                    audio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (audio.playlist != null) {
        AudioCacheService service = audio.cacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {}

    /**
     * Redraws the rows only when the task ran to the end and changed something.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && audio.recyclerView != null) {
        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Called by the track-info callbacks (Audio603892FileTrackInfoListener,
   * Audio603892FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
   * dropped so cancelling has nothing left to stop.
   */
  void resetTrackInfo()
  {
    metadataTask = null;
  }

  /**
   * The lookup's item is used up and a new dialog starts at the top.
   */
  void prepareTrackInfoDialog()
  {
    pendingItem = null;
    trackInfoScrollY = 0;
  }

  /**
   * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
   */
  void updateTrackLabels()
  {
    removeDialog(2);
  }
}
