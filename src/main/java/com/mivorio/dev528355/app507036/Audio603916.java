/*
 * Runs a playlist screen: a RecyclerView of tracks, a control bar with a seek bar, transport,
 * shuffle and repeat buttons, and a context menu on each row. Playback is handed to AudioService,
 * which is bound in onStart and driven by action intents. Its state, position, title and errors
 * come back as local broadcasts, which are acted on only while the service holds this screen's
 * playlist. The playlist is either built from resource arrays or loaded, expanded and saved by
 * Audio603916_PlaylistManager, which passes it through a static holder and reports by broadcast. A
 * bound AudioCacheService handles downloads, and context actions set tracks as ringtone,
 * notification or alarm sound after permission checks.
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
 * Acts as its own listener for control-button clicks, for building each row's context menu and for
 * row taps, so the adapter created in refreshTrackList is given this activity three times.
 */
public class Audio603916 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
  private static boolean enabled = true;
  /**
   * Shared by every instance; checkAccess returns its isAllowed answer for this activity with the
   * fixed key "none".
   */
  private static MivorioActivity.AccessPolicy licenseChecker = new MivorioActivity.AccessPolicy();
  /**
   * Set only by applyColors when it receives a background other than -1, and then painted onto the
   * music_controls layout.
   */
  private int controlsBackgroundColor;
  /**
   * Text last passed to setTrackTitle, kept even when the title view cannot be found. Comparing it
   * with the no_track string decides whether later updates may overwrite it, and it survives
   * recreation under "StatusText".
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * The trackInfo fields below hold the contents of the info dialog (id 2). fillTrackInfo writes
   * them, onPrepareDialog reads them, and onSaveInstanceState stores them so a recreated activity
   * can show the same dialog again.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Row whose details are being looked up. Context group 6 sets it just before showDialog(3),
   * onPrepareDialog reads it to start the lookup, and it is cleared when the lookup ends or is
   * cancelled. It is parcelled as "GettingTrackInfo", so a recreation during a lookup starts the
   * lookup again.
   */
  AudioItem pendingTrackItem;
  /**
   * The running lookup task, kept so that cancelling the progress dialog or destroying the
   * activity can cancel it; showTrackInfo and resetTrackInfo drop it once a result is in.
   */
  TrackInfoTask trackInfoLoader;
  /**
   * A URI for which isNewBadHtml reports false. For such a live stream, onPrepareDialog skips the
   * network lookup and shows empty info. It is saved and restored under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True when Playlist.isExpandable says the resource arrays must be expanded. The list then
   * arrives through PlaylistManager broadcasts instead of being built in onCreate, onStop saves
   * it, and onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next service connection or list refresh starts track 0 and clears the flag;
   * autoPlayTrack takes priority over it.
   */
  private boolean playFirstOnConnect;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * True while a refresh spin was requested before the menu item existed; onCreateOptionsMenu
   * calls startRefreshAnimation again when it finds it set. Saved as
   * "StartProgressWhenActionReady".
   */
  private boolean refreshSpinning;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * Set when the posted runnable in showTrackInfo opens dialog 2 and cleared when the user
   * dismisses it. It also makes onCreate pass a maximum age of 0 to loadPlaylist.
   */
  boolean showingTrackInfo;
  /**
   * This screen's playlist. On service connection it is replaced by the service's own instance
   * when isSamePlaylist holds, so the list, the adapter and the service then share one object;
   * PlaylistManager broadcasts replace it as well.
   */
  private Playlist playlist;
  private TrackInfoLoader pendingOperation;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Passed to TrackLabels.getLabel to build the share text when the track text comes out empty.
   */
  int selectedTrackIndex = -1;
  /**
   * Remember which sound action is waiting for a permission answer (request code 1 ringtone, 2
   * notification, 3 alarm) and for which row. Both are -1 when nothing is pending and are reset
   * after a grant, a refusal or a cancel.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read again from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast instance reused by showToast, with its text replaced for each message.
   */
  private Toast toast = null;
  /**
   * Starting control colour, replaced by applyThemeColors from onCreate. accentColor paints active
   * controls and the time labels; mutedColor paints the shuffle and repeat icons in their off
   * state.
   */
  private int accentColor = -536870913;
  private int mutedColor = -536870913;
  /**
   * serviceBound follows the audio connection callbacks. bindRequested stops onStart and
   * playTrackAt from issuing a second bindService while one is outstanding. onStop clears both
   * after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Switches for the context menu entries and the share action. All start true, and
   * onContextItemSelected checks the sound and share switches again before acting.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Visibility that the next blink tick gives the current-time label; it is flipped after each
   * tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted here from
   * lookup callbacks run on the UI thread.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Display rotation captured in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Row to start automatically, read from the launch intent's "AutoPlayTrack" extra on a fresh
   * start. It is used once, by whichever of onServiceConnected and refreshTrackList first finds
   * both a playlist and a service, and is then reset to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Audio service binding. On connect it refreshes the controls, resumes blinking for a paused
   * session, reconciles the two playlists and then runs any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries a reference to the service; the steps that follow check audioService
      // for null before using it.
      Audio603916.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      Audio603916.this.serviceBound = true;
      Audio603916.this.updatePlaybackUi();
      // Paused playback of this playlist makes the time label blink, just as a Paused broadcast
      // does.
      if(Audio603916.this.audioService != null && Audio603916.this.isPlayingThisPlaylist()
          && Audio603916.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        Audio603916.this.resumeTitleBlink();
      }

      // Reconciliation. If the service already has a non-empty list that isSamePlaylist matches,
      // this screen adopts the service's instance and points the adapter at it. If the service has
      // no list or an empty one, it receives ours. A service playing some other non-empty list is
      // left alone.
      if(Audio603916.this.playlist != null && Audio603916.this.audioService != null) {
        Playlist servicePlaylist = Audio603916.this.audioService.getPlaylist();
        if(servicePlaylist != null && servicePlaylist.size() != 0) {
          if(Audio603916.this.playlist.isSamePlaylist(servicePlaylist)) {
            Audio603916.this.playlist = servicePlaylist;
            // The retry counter and auto-resume are cleared along with the playlist hand-over, as
            // playTrackAt also does.
            Audio603916.this.audioService.retryCount = 0;
            Audio603916.this.audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Audio603916.this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          Audio603916.this.audioService.setPlaylist(Audio603916.this.playlist);
          Audio603916.this.audioService.retryCount = 0;
          Audio603916.this.audioService.setAutoResume(false);
        }

        // An explicit auto-play row wins over playFirstOnConnect, and both are cleared so the
        // start happens only once. Example: launched with AutoPlayTrack 2, the connection plays
        // row 2 and resets autoPlayTrack to -1.
        if(Audio603916.this.autoPlayTrack >= 0) {
          Audio603916.this.playTrackAt(Audio603916.this.autoPlayTrack);
          Audio603916.this.autoPlayTrack = -1;
          Audio603916.this.playFirstOnConnect = false;
        } else if(Audio603916.this.playFirstOnConnect) {
          Audio603916.this.playTrackAt(0);
          Audio603916.this.playFirstOnConnect = false;
        }
      }

      // Runs on every connection, even when there is no playlist yet.
      Audio603916.this.updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      Audio603916.this.serviceBound = false;
    }
  };
  /**
   * Cache service binding, made in onStart and released in onStop.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Audio603916.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      Audio603916.this.cacheBound = true;
      // selectFile is called with "audio_cache.dat" first, and mergeCache is then called with this
      // screen's own "Audio603916_cache.dat", in that order.
      Audio603916.this.cacheService.selectFile("audio_cache.dat");
      Audio603916.this.cacheService.mergeCache("Audio603916_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      Audio603916.this.cacheBound = false;
      Audio603916.this.pendingOperation = null;
    }
  };
  // Toggles the current-time label on and off while playback is paused.
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if(Audio603916.this.currentTimeView != null) {
        TextView view;
        int visibility;
        // Each tick shows the label if blinkVisible is set and hides it otherwise, then flips the
        // flag, so successive ticks alternate. BlinkTimer controls the interval.
        if(Audio603916.this.blinkVisible) {
          view = Audio603916.this.currentTimeView;
          visibility = View.VISIBLE;
        } else {
          view = Audio603916.this.currentTimeView;
          visibility = View.INVISIBLE;
        }
        view.setVisibility(visibility);
        Audio603916.this.blinkVisible = !Audio603916.this.blinkVisible;
      }
    }
  });
  /**
   * Seek-bar updater. It reposts itself on the seek bar every 1000 ms for as long as the service
   * reports playing, so it stops on its own at pause or stop.
   */
  private Runnable progressTicker = new Runnable() {
    @Override
    public final void run() {
      if(Audio603916.this.audioService != null) {
        if(Audio603916.this.seekBar != null) {
          int position = Audio603916.this.audioService.getCurrentPosition();
          // A position of -1 means the service has none, and the label then shows 0:00.
          if(position != -1) {
            Audio603916.this.seekBar.setProgress(position);
            Audio603916.this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            Audio603916.this.seekBar.setProgress(position);
            Audio603916.this.setCurrentTimeText("0:00");
          }

          if(Audio603916.this.audioService.isPlaying()) {
            Audio603916.this.seekBar.postDelayed(Audio603916.this.progressTicker, 1000L);
          }
        }
      }
    }
  };

  /**
   * Spins the refresh action by expanding its action view. If the menu has not been built yet, the
   * request is kept in refreshSpinning instead and onCreateOptionsMenu starts it.
   */
  private void startRefreshAnimation() {
    boolean pending;
    if(this.refreshMenuItem != null) {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    } else {
      // The menu is not ready yet; start once it has been created.
      pending = true;
    }

    this.refreshSpinning = pending;
  }

  /**
   * Stops the spin if the item exists, and always drops any deferred request.
   */
  private void stopRefreshAnimation() {
    if(this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }

    this.refreshSpinning = false;
  }

  /**
   * Brings the control bar in line with the service. The seek bar is looked up again each time
   * because onStop nulls it. When the service holds this playlist, the bar is enabled, sized to
   * the duration and set to the position; otherwise everything is reset to 0:00 and the no_track
   * title.
   */
  private void updatePlaybackUi() {
    this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    if(this.seekBar != null) {
      if(this.audioService != null && this.isPlayingThisPlaylist()) {
        this.seekBar.setEnabled(true);
        // Before the service is prepared there is no duration, so only the progress is reset.
        if(this.audioService.isPrepared()) {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is taken from the service only when nothing meaningful is shown yet: no
          // cached view (playTrackAt nulls it to force this), no status text, or the no_track
          // placeholder. In any other case, a title set by a broadcast stays.
          if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
            this.setTrackTitle(this.audioService.getNowPlayingText());
          }

          int position = this.audioService.getCurrentPosition();
          String positionText;
          if(position != -1) {
            this.seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          } else {
            this.seekBar.setProgress(0);
            positionText = "0:00";
          }

          this.setCurrentTimeText(positionText);
          int duration = this.audioService.getDuration();
          String durationText;
          if(duration != -1) {
            durationText = TimeFormatter.format(duration);
          } else {
            durationText = "0:00";
          }

          this.setTotalTimeText(durationText);
          // The ticker runs only while playing; at pause the bar keeps its last value.
          if(this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressTicker, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }

        // The listener outlives this call, so the playlist check is repeated on each drag. Only
        // changes made by the user seek; progress set from code is ignored.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if(fromUser && Audio603916.this.audioService != null) {
              if(Audio603916.this.isPlayingThisPlaylist()) {
                Audio603916.this.audioService.seekTo(progress);
              }

              Audio603916.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {
          }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
      } else {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.stopTitleBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Asks PlaylistManager to save to Audio603916_playlist.json. The playlist itself travels through
   * the static setCurrentPlaylist holder, not the intent, and is placed there before the SAVE
   * intent is started.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603916.PlaylistManager.action.SAVE", (Uri) null, this, Audio603916_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603916_playlist.json");
    Audio603916_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  /**
   * Stops blinking and makes the time label visible again, since the blinker may have left it
   * hidden.
   */
  private void stopTitleBlink() {
    if(this.titleBlinker != null && this.currentTimeView != null) {
      this.titleBlinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Builds share text of the form "title (artist, album, year)", dropping empty parts and
   * appending the URI for remote items. With no title it uses just the URI, and the result is then
   * wrapped in the listening_to string. Example: title "Song", artist "Ann", no album and year
   * "1999" give "Song (Ann, 1999)".
   */
  private String buildNowPlayingText(AudioItem item) {
    String result = "";
    if(item != null) {
      String title = item.title;
      if(title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if(hasArtist || hasAlbum || hasYear) {
          String text = title + " (";
          if(hasArtist) {
            text = text + artist;
            if(hasAlbum) {
              text = text + ", " + album;
            }

            if(hasYear) {
              text = text + ", " + year;
            }
          } else if(hasAlbum) {
            text = text + album;
            if(hasYear) {
              text = text + ", " + year;
            }
          } else if(hasYear) {
            text = text + year;
          }

          title = text + ")";
        }

        // Remote items get their URI after a space.
        if(item.isRemote()) {
          result = (title.length() > 0 ? title + " " : title) + item.uri;
        } else {
          result = title;
        }
      } else {
        // No title: the URI alone is used, or an empty string when that is missing too; either way
        // it is still wrapped by listening_to below.
        String uri = item.uri;
        if(uri != null && uri.length() > 0) {
          result = item.uri;
        }
      }
    }

    return this.getString(R.string.listening_to, result);
  }

  /**
   * Asks PlaylistManager to load the saved JSON playlist, passing the largest acceptable age in
   * milliseconds. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
   * PLAYLIST_NOT_LOADED, which leads to an expand.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603916.PlaylistManager.action.LOAD", (Uri) null, this, Audio603916_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603916_playlist.json");
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    this.startService(intent);
  }

  /**
   * Fills the dialog fields from an item and optional stream statistics. Artist, album and year
   * are always cleared, so those sections stay hidden; only the title, stream statistics and
   * description can show.
   */
  private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
    String shoutcastText;
    // info is compared by reference with the value TrackInfo2.empty() returns. That value or null
    // leaves just the item title and no statistics.
    if(info != null && info != TrackInfo2.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      // A non-empty song title is placed below the item title after a blank line; for example,
      // "Radio" and "Song X" give "Radio", two line separators, then "Song X".
      this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
      // Five statistic lines joined by the platform line separator: online or offline (any
      // non-zero status counts as online), current and unique listeners, peak, maximum and
      // bitrate.
      shoutcastText = new StringBuilder()
          .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
          .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
          .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
          .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
          .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    } else {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }

    this.trackInfoShoutcast = shoutcastText;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Entry point for the lookup callbacks. The task and the pending item are cleared at once, so a
   * later cancel or state save no longer refers to them. The dialog work is posted to the UI
   * handler, where the progress dialog (3) is removed before the info dialog (2) is filled,
   * scrolled to the top and shown.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    this.trackInfoLoader = null;
    this.pendingTrackItem = null;
    if(this.uiHandler != null) {
      this.uiHandler.post(new Runnable() {
        @Override
        public final void run() {
          Audio603916.this.removeDialog(3);
          Audio603916.this.fillTrackInfo(item, info);
          Audio603916.this.trackInfoScrollY = 0;
          Audio603916.this.showingTrackInfo = true;
          Audio603916.this.showDialog(2);
          Audio603916.this.isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL shows the plain shuffle icon in the muted colour, SHUFFLE tints the current
   * drawable with the accent colour, and any other mode falls back to the muted look.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if(button != null) {
      int color;
      switch(mode) {
        case SEQUENTIAL:
          button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = this.mutedColor;
          break;
        case SHUFFLE:
          color = this.accentColor;
          break;
        default:
          button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to this screen's list, the service's list and the saved preference,
   * then refreshes the icon. A non-empty message is shown as a toast; menu callers pass null to
   * stay silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if(this.playlist != null) {
      this.playlist.shuffleMode = mode;
      if(mode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    Playlist servicePlaylist;
    if(this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }

    // The service's list is shuffled again only when there is no local list or when hasSameOrder
    // reports an order that differs from ours.
    if(servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    this.updateShuffleIcon(mode);
    SharedPreferences preferences = this.getPlayerPreferences();
    if(preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if(editor != null) {
        // Stored under "PLAYLIST_MODE" and read back by getSavedShuffleMode, which then takes
        // priority over the playlist's own mode; commit writes synchronously.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if(message != null && message.length() > 0) {
      this.showToast(message);
    }
  }

  /**
   * OFF uses the plain repeat icon in the muted colour; ONE_TRACK switches to the repeat-one icon
   * and ALL_TRACKS to the plain icon, both finishing in the accent colour.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
    if(view != null) {
      int color;
      switch(mode) {
        case OFF:
          view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = this.mutedColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = this.accentColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = this.accentColor;
          break;
        default:
          view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
          return;
      }

      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Same pattern as setShuffleMode: the service, the local list and the "REPEAT_MODE" preference
   * are updated, followed by the icon and an optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if(this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }

    if(this.playlist != null) {
      this.playlist.repeatMode = mode;
    }

    this.updateRepeatIcon(mode);
    SharedPreferences preferences = this.getPlayerPreferences();
    if(preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if(editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if(message != null && message.length() > 0) {
      this.showToast(message);
    }
  }

  /**
   * OK and Cancel share one listener, which tells them apart by its which argument; the cancel
   * listener covers the back key and taps outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button replaces play only when playback is on and the service holds this playlist;
   * both views are looked up lazily and cached.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause;
    if(playing && this.isPlayingThisPlaylist()) {
      showPause = true;
    } else {
      showPause = false;
    }

    if(this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      if(showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      if(showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False when the cache service is unbound or the name is null or empty; otherwise checks for the
   * file at the path that getFilePath builds.
   */
  private boolean isCachedFilePresent(String path) {
    return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
  }

  /**
   * True for a non-null URI that differs from lastBadHtml.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && !html.equals(this.lastBadHtml);
  }

  /**
   * Second step of setting a sound. The request is stored first because several branches end in a
   * later callback. If storage writing is already granted, the sound is set at once; otherwise a
   * rationale dialog or the system request follows, and onRequestPermissionsResult finishes the
   * job. requestCode doubles as the permission request code, so 1, 2 and 3 must match that
   * handler.
   */
  private void ensureStoragePermission(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // When a rationale should be shown, the user confirms first, and OK then requests the
      // permission with the stored code.
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // Any answer other than the
            // positive button ends the flow and clears the pending request.
            switch(which) {
              case DialogInterface.BUTTON_NEGATIVE:
                Audio603916.this.pendingRequestCode = -1;
                Audio603916.this.pendingTrackIndex = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio603916.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio603916.this.pendingRequestCode);
                return;
              default:
                Audio603916.this.pendingRequestCode = -1;
                Audio603916.this.pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audio603916.this.pendingRequestCode = -1;
            Audio603916.this.pendingTrackIndex = -1;
          }
        });
        return;
      }

      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }

    // Permission already held: the request code is mapped to its RingtoneManager type and the
    // pending state is cleared.
    switch(requestCode) {
      case 1:
        this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }

    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Hands a freshly loaded or expanded playlist to the service while keeping the service's place
   * in it. If the service's list neither matches ours nor is the same playlist as the loaded one,
   * nothing is handed over. A service with no list receives the loaded one directly.
   */
  private void syncServicePlaylist(Playlist loaded) {
    if(this.audioService != null && loaded != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if(servicePlaylist != null) {
        Playlist.sync();
        if(!servicePlaylist.matches(this.playlist)) {
          if(!servicePlaylist.isSamePlaylist(loaded)) {
            return;
          }

          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if, in the loaded list, it points at the item the service is
          // actually playing. If it doesn't, the playing item is looked up in the loaded playlist,
          // first as an item and then by its uri alone. -1 means no match, and the loaded
          // playlist's index is then left unchanged.
          if(index == -1 || !AudioItem.areSame(loaded.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem current = this.audioService.getCurrentItem();
            if(current != null) {
              index = loaded.indexOf(current);
              if(index == -1) {
                index = loaded.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }

          // Example: the service reports index 3, but row 3 of the loaded list holds a different
          // item; the playing item is found at row 5, so the loaded list's current index becomes
          // 5.
          if(loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }

        // The loaded list takes over the service's playback state, which saveListPosition later
        // stores as "playerState".
        loaded.playerState = this.audioService.getState();
      }

      this.audioService.setPlaylist(loaded);
      this.audioService.retryCount = 0;
    }
  }

  /**
   * Ignores null or empty text; the Toast is created once with empty text and reused afterwards.
   */
  private void showToast(String message) {
    if(message != null && message.length() > 0) {
      if(this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if(this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Used instead of ensureStoragePermission when canWriteSettings is false. OK opens the system
   * write-settings screen for this package with request code 50, and onActivityResult then
   * continues with ensureStoragePermission; the pending fields stay set until that happens.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch(which) {
          case DialogInterface.BUTTON_NEGATIVE:
            Audio603916.this.pendingRequestCode = -1;
            Audio603916.this.pendingTrackIndex = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
            Audio603916.this.startActivityForResult(intent, 50);
            return;
          default:
            Audio603916.this.pendingRequestCode = -1;
            Audio603916.this.pendingTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Audio603916.this.pendingRequestCode = -1;
        Audio603916.this.pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Looks the label up once and caches it.
   */
  private void setTotalTimeText(String text) {
    if(this.totalTimeView == null) {
      this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
    }

    if(this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }

  /**
   * Sets the control colours. With -1, the accent comes from the toolbar theme's text colour; if
   * that theme attribute is missing, the accent keeps its previous value. The muted colour comes
   * from getSecondaryTextColor, which is given the accent as its second argument, and equals the
   * accent when there is no toolbar theme.
   */
  private void applyThemeColors(int color) {
    if(color == -1) {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(themeId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
        this.accentColor = color;
      }
    } else {
      this.accentColor = color;
    }

    this.mutedColor = this.accentColor;
    int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if(toolbarThemeId != 0) {
      this.mutedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), this.accentColor);
    }

    ImageView playView = (ImageView) this.findViewById(R.id.play);
    if(playView != null) {
      playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
    if(pauseView != null) {
      pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = (TextView) this.findViewById(R.id.track_title);
    if(titleView != null) {
      titleView.setTextColor(this.accentColor);
    }

    TextView currentView = (TextView) this.findViewById(R.id.time_current);
    if(currentView != null) {
      currentView.setTextColor(this.accentColor);
    }

    ImageView prevView = (ImageView) this.findViewById(R.id.prev);
    if(prevView != null) {
      prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextView = (ImageView) this.findViewById(R.id.next);
    if(nextView != null) {
      nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
    if(shuffleView != null) {
      shuffleView.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
    if(repeatView != null) {
      repeatView.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalView = (TextView) this.findViewById(R.id.time_total);
    if(totalView != null) {
      totalView.setTextColor(this.accentColor);
    }
  }

  /**
   * Checks, in this order, that external storage is mounted, that there is a playlist and a valid
   * row, that the row is not a live stream, and that ringtones have phone hardware; each failure
   * shows its own long toast. On success, SetRingtoneService receives the item, the playlist
   * folder and the type.
   */
  private void setTrackAsSound(int trackIndex, int soundType) {
    if(isExternalStorageMounted()) {
      if(this.playlist != null) {
        AudioItem item;
        if(this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        } else {
          item = null;
        }

        if(item != null) {
          if(item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
          }

          if(!this.hasPhoneHardware() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", soundType);
          this.startService(intent);
          return;
        }

        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }

      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
  }

  private void setCurrentTimeText(String text) {
    if(this.currentTimeView == null) {
      this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
    }

    if(this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * Starts a row. The local cursor moves first, and the service is told only when the adapter has
   * an item at that row and a service exists. The play intent is started and, if the binding is
   * missing, is also used to bind; in that case onServiceConnected refreshes the controls instead
   * of this call.
   */
  private void playTrackAt(int index) {
    if(this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.retryCount = 0;
      this.audioService.setAutoResume(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
      this.startService(intent);
      // Dropping the cached title view makes the next updatePlaybackUi take the title from the
      // service.
      this.trackTitleView = null;
      if(!this.serviceBound) {
        this.bindRequested = true;
        this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      this.updatePlaybackUi();
    }
  }

  /**
   * statusText is updated even when the view cannot be found, so the text still reaches the saved
   * state.
   */
  private void setTrackTitle(String title) {
    this.statusText = title;
    if(this.trackTitleView == null) {
      this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
    }

    if(this.trackTitleView != null) {
      this.trackTitleView.setText(title);
    }
  }

  /**
   * Maps the three RingtoneManager types to their label strings and throws for any other type;
   * setTrackAsSound, its only caller, passes just those three.
   */
  private String soundTypeLabel(int soundType) {
    int labelId;
    if(soundType != RingtoneManager.TYPE_ALARM) {
      switch(soundType) {
        case RingtoneManager.TYPE_RINGTONE:
          labelId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          labelId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
      }
    } else {
      labelId = R.string.alarm_sound;
    }

    return this.getString(labelId);
  }

  private static String buildEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Rebuilds the playlist from the resource arrays through PlaylistManager. An empty shell
   * carrying the name, modes and owner class goes into the static holder, the intent names the
   * four arrays and asks for a save afterwards, and the refresh spin starts. PLAYLIST_EXPANDED, or
   * an ERROR carrying ERROR_EXPANDING, stops the spin.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603916.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Audio603916_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.name = "Audio603916/playlist_46";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = this.getShuffleMode();
    builder.repeatMode = this.getRepeatMode();
    builder.ownerClass = this.getClass().getName();
    Audio603916_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603916_track_files);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603916_track_titles);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603916_track_descriptions);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603916_track_types);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603916_playlist.json");
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.startRefreshAnimation();
  }

  /**
   * Shows the current playlist, creating the adapter on first use and swapping its list
   * afterwards, then restores the saved scroll position. When both a playlist and a service are
   * present, it performs any pending auto-play.
   */
  private void refreshTrackList() {
    if(this.recyclerView == null) {
      return;
    }

    if(this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio603916));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if(adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }

    this.restoreListPosition();
    if(this.playlist != null && this.audioService != null) {
      if(this.autoPlayTrack >= 0) {
        boolean sameOrder = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // ongoing playback is not interrupted; the request is cleared either way. Example: while
        // the service is playing, nothing starts, but autoPlayTrack still becomes -1.
        if(this.audioService.isStopped() || this.audioService.isPaused() && !sameOrder) {
          this.playTrackAt(this.autoPlayTrack);
        }

        this.autoPlayTrack = -1;
      } else {
        if(!this.playFirstOnConnect) {
          return;
        }

        boolean sameOrder = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if(this.audioService.isStopped() || this.audioService.isPaused() && !sameOrder) {
          this.playTrackAt(0);
        }
      }

      this.playFirstOnConnect = false;
    }
  }

  /**
   * Puts the seek bar and the time label back to zero, looking the bar up again if onStop cleared
   * it.
   */
  private void resetSeekBar() {
    if(this.seekBar == null) {
      this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
    }

    if(this.seekBar != null) {
      this.seekBar.setProgress(0);
    }

    this.setCurrentTimeText("0:00");
  }

  /**
   * Shuffle and repeat modes live in this named file, separate from getPreferences, which holds
   * the list position and player state.
   */
  private SharedPreferences getPlayerPreferences() {
    return this.getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Order of precedence: preference, then playlist, then service, then OFF. getString defaults to
   * OFF, so the fallbacks apply only when no preferences object is returned. A stored name that is
   * not a RepeatMode makes valueOf throw.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = this.getSavedRepeatMode();
    if(mode == null) {
      if(this.playlist != null) {
        mode = this.playlist.repeatMode;
      } else if(this.audioService != null) {
        mode = this.audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * Same order as getRepeatMode, with SEQUENTIAL as the final default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = this.getSavedShuffleMode();
    if(mode == null) {
      if(this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if(this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  private void resumeTitleBlink() {
    if(this.titleBlinker != null) {
      this.titleBlinker.start();
    }
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences preferences = this.getPlayerPreferences();
    return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences preferences = this.getPlayerPreferences();
    return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Scrolls to the row saved as "listIndex", or to row 0 when none is saved.
   */
  private void restoreListPosition() {
    SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
    if(preferences != null) {
      int position = preferences.getInt("listIndex", 0);
      if(this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Stores the first fully visible row, with -1 (no row fully visible, as in an empty list) stored
   * as 0. When there is a playlist, it also stores the playlist's player state and current index.
   */
  private void saveListPosition() {
    if(this.layoutManager != null) {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if(position == -1) {
        position = 0;
      }

      SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
      if(preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if(editor != null) {
          editor.putInt("listIndex", position);
          if(this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * The icons follow the effective modes, with preferences taking priority.
   */
  private void updateModeIcons() {
    this.updateShuffleIcon(this.getShuffleMode());
    this.updateRepeatIcon(this.getRepeatMode());
  }

  /**
   * Check used throughout the screen: true only when both a service and a playlist exist and
   * isSamePlaylist matches the service's list.
   */
  private boolean isPlayingThisPlaylist() {
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  /**
   * Before Android M the check is skipped and writing settings counts as allowed.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * No telephony manager counts as phone-capable. Only PHONE_TYPE_NONE disables ringtone
   * actions.
   */
  private boolean hasPhoneHardware() {
    TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Compares against the platform's "mounted" state string.
   */
  private static boolean isExternalStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * A background of -1 leaves the control bar unchanged; the foreground always goes to
   * applyThemeColors, which treats -1 as "use the theme".
   */
  @Override
  protected final void applyColors(int backgroundColor, int foregroundColor) {
    if(backgroundColor != -1) {
      this.controlsBackgroundColor = backgroundColor;
      LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
      if(layout != null) {
        layout.setBackgroundColor(this.controlsBackgroundColor);
      }
    }

    this.applyThemeColors(foregroundColor);
  }

  /**
   * Each entry's group id names the action and its item id carries the row, so
   * onContextItemSelected can decode both. Nothing is added for an invalid row; the info entry
   * needs a real item and the ringtone entry needs phone hardware.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if(this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem item = this.playlist.getItem(position);
      if(item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if(this.ringtoneMenuEnabled && this.hasPhoneHardware()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }

      if(this.notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if(this.alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if(this.shareMenuEnabled) {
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
   * Negative indices are ignored; a tap plays the row and logs a Play event.
   */
  @Override
  public final void onItemClick(int index) {
    if(index < 0) {
      return;
    }

    this.playTrackAt(index);
    buildEventName();
    this.getString(R.string.Audio603916_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio603916");
  }

  @Override
  protected final String getActivityTitle() {
    return this.getString(R.string.Audio603916_activity_title);
  }

  @Override
  protected final boolean checkAccess() {
    return licenseChecker.isAllowed(this, "none");
  }

  @Override
  protected final void setContentLayout() {
    this.setContentView(R.layout.audio_main);
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
  }

  /**
   * Request code 50 is the write-settings screen. If the permission is now held and a request is
   * still pending, the flow continues with the storage step; otherwise the request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(requestCode == 50) {
      if(this.canWriteSettings()) {
        if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
          this.ensureStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
        }
      } else {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Control bar clicks. Play hands the playlist to the service and starts its current row (0
   * without a list); pause and stop send the matching actions. Previous and next go through the
   * service when it plays this list, and otherwise only move the local cursor and redraw. Shuffle
   * toggles; repeat cycles off, one track, all tracks, off, with a toast each time.
   */
  @Override
  public void onClick(View view) {
    if(view != null) {
      int id = view.getId();
      if(id == R.id.play) {
        if(this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.retryCount = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
          intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
          this.startService(intent);
          buildEventName();
          this.getString(R.string.Audio603916_activity_title);
          Analytics.logEvent("Audio", "Play", "Audio603916");
        }
      } else if(id == R.id.pause) {
        if(this.audioService != null) {
          this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
        }
      } else if(id == R.id.stop) {
        if(this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
        }
      } else if(id == R.id.prev) {
        if(this.isPlayingThisPlaylist()) {
          this.startService(new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass()));
        } else if(this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if(id == R.id.next) {
        if(this.isPlayingThisPlaylist()) {
          this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
        } else if(this.playlist != null) {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if(id == R.id.indicator_shuffle) {
        if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
        } else {
          this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
      } else if(id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = this.getRepeatMode();
        switch(mode) {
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
   * Dispatches on group id, with the item id as the row: 6 track info, 1 to 3 set a sound, 4
   * share, 11 download and play, 12 download, 13 cancel a download, 14 and 15 play, 16 pause, 17
   * stop, 18 restart from zero, 19 delete the cached copy. Unknown groups go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    if(itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }

    int groupId = menuItem.getGroupId();
    // Track info: the item is stored for onPrepareDialog, which starts the lookup when dialog 3
    // appears.
    if(groupId == 6) {
      if(this.playlist != null) {
        AudioItem item = this.playlist.getItem(itemId);
        if(item != null) {
          this.pendingTrackItem = item;
          this.showDialog(3);
        }
      }
      return true;
    }

    boolean trackPlay = false;
    switch(groupId) {
      case 1:
        if(this.ringtoneMenuEnabled) {
          // When writing settings is not yet allowed, that permission is requested first and the
          // storage step follows; both paths keep the request code and the row.
          if(this.canWriteSettings()) {
            this.ensureStoragePermission(1, itemId);
          } else {
            this.requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      case 2:
        if(this.notificationMenuEnabled) {
          if(this.canWriteSettings()) {
            this.ensureStoragePermission(2, itemId);
          } else {
            this.requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      case 3:
        if(this.alarmMenuEnabled) {
          if(this.canWriteSettings()) {
            this.ensureStoragePermission(3, itemId);
          } else {
            this.requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      case 4:
        if(this.shareMenuEnabled) {
          Intent shareIntent = null;
          if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if(item != null) {
              String text = this.buildNowPlayingText(item);
              // The share text falls back to the label from TrackLabels when the built text is
              // empty.
              String shareText = text.length() == 0 ? this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.selectedTrackIndex)) : text;
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if(shareIntent != null) {
            this.startActivity(shareIntent);
          }
        }
        break;
      case 11:
        if(this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
            // A fresh request code keeps this play PendingIntent from matching one made earlier
            // for another row, because extras do not count when the system compares pending
            // intents.
            int requestId = IdGenerator.next();
            Playlist currentPlaylist = this.playlist;
            String title = item.title;
            Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", (Uri) null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            if(currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", currentPlaylist.id);
            }

            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio603916_PlaylistManager.getActionPrefix());
            if(title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
            }

            Intent loadIntent = Audio603916_PlaylistManager.createLoadIntent(this, "Audio603916_playlist.json");
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
            if(playPendingIntent != null) {
              // A bound cache service receives the play intent directly; otherwise a DOWNLOAD
              // intent with AUTOPLAY set starts the service.
              if(this.cacheService != null) {
                this.cacheService.download(item.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", playPendingIntent);
                this.startService(downloadIntent);
              }
              trackPlay = true;
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 12:
        if(this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
            if(this.cacheService == null) {
              Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
              this.startService(downloadIntent);
            } else {
              this.cacheService.startDownload(item.uri);
            }
          }
        }
        break;
      case 13:
        if(this.playlist != null && this.cacheService != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if(item != null) {
            this.cacheService.cancelDownload(item.uri);
          }
        }
        break;
      case 14:
      case 15:
        this.playTrackAt(itemId);
        trackPlay = true;
        break;
      case 16:
        // Pause and stop act only when the service holds this playlist and the row is its current
        // one.
        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.retryCount = 0;
          this.audioService.setAutoResume(false);
          this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
        }
        break;
      case 17:
        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.retryCount = 0;
          this.audioService.setAutoResume(false);
          this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
        }
        break;
      case 18:
        // Restart: the current row seeks to 0. In both cases, a bound cache service has the stored
        // position for the row's URI reset to 0, and the rows are redrawn if anything changed.
        if(this.audioService != null && this.playlist != null) {
          boolean changed = false;
          if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            this.audioService.seekTo(0);
            if(this.cacheService != null) {
              this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
            }
            changed = true;
          } else if(this.cacheService != null) {
            this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
            changed = true;
          }

          if(changed) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if(this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if(item != null) {
            // Delete goes straight to a bound cache service, or otherwise through a DELETE intent.
            if(this.cacheService == null) {
              Intent deleteIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", item.uri);
              this.startService(deleteIntent);
            } else {
              this.cacheService.deleteCacheEntry(item.uri);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }

    // Plays started from the menu are logged the same way as row taps.
    if(trackPlay) {
      buildEventName();
      this.getString(R.string.Audio603916_activity_title);
      Analytics.logEvent("Audio", "Play", "Audio603916");
    }

    return true;
  }

  /**
   * Builds the screen. It inflates the control bar, wires the buttons, sets up the list, restores
   * dialog and title state and reads the auto-play extra on a fresh start. It then loads the
   * playlist, waits for it or builds it, before applying the theme colours.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.setActivityTitle(R.string.Audio603916_activity_title);
    ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
    if(stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID, the inflated root keeps the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      // If inflation returns null, the stub is hidden.
      if(stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if(this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
    if(prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
    if(nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if(shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
    if(repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // True when a track-info dialog was showing or a lookup was in progress; it makes the load
    // below ask for a maximum age of 0.
    boolean restoringTrackInfo;
    if(savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if(this.pendingTrackItem != null) {
        restoringTrackInfo = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if(this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    Intent intent = this.getIntent();
    // Launch extras are read only on a fresh start, so a recreation does not replay auto-play.
    if(intent != null && savedInstanceState == null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.playFirstOnConnect = false;
    // If PlaylistManager is already loading or expanding, no new request is made and its later
    // broadcast fills the list. Otherwise expandable lists are loaded with a maximum age of
    // 86400000 ms (one day), or 0 when a dialog is involved, and fixed lists are built here from
    // the resource arrays.
    if(!Audio603916_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio603916_track_types, R.array.Audio603916_track_files);
      if(this.playlistExpandable) {
        this.needRefreshAction = true;
        this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio603916/playlist_46";
        Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio603916_track_files, R.array.Audio603916_track_titles,
            R.array.Audio603916_track_descriptions, R.array.Audio603916_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = this.getShuffleMode();
        resourceBuilder.repeatMode = this.getRepeatMode();
        resourceBuilder.ownerClass = this.getClass().getName();
        this.playlist = resourceBuilder.build();
        this.refreshTrackList();
      }
    } else {
      if(savedInstanceState == null) {
        // Recomputed only on a fresh start, because after a recreation the restored values already
        // hold. The spin restarts if an expand is still running.
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio603916_track_types, R.array.Audio603916_track_files);
      }

      if(Audio603916_PlaylistManager.isExpanding(this)) {
        this.startRefreshAnimation();
      }
    }

    // The volume keys change media volume on this screen.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
    if(display != null) {
      this.displayRotation = display.getRotation();
    }

    this.applyThemeColors(-1);
  }

  /**
   * Dialog 2 shows track info in an inflated view, which is kept in trackInfoView for
   * onPrepareDialog and onSaveInstanceState; closing it clears showingTrackInfo. Dialog 3 is an
   * indeterminate progress dialog whose cancel also cancels the lookup task and removes the
   * dialog, so it is rebuilt the next time.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch(id) {
      case 2:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            Audio603916.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            Audio603916.this.showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if(Audio603916.this.trackInfoLoader != null) {
              Audio603916.this.trackInfoLoader.cancel(true);
              Audio603916.this.trackInfoLoader = null;
              Audio603916.this.pendingTrackItem = null;
              Audio603916.this.removeDialog(3);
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
   * Inflates the menu and either pins the share action or removes it. The refresh item is kept
   * only when needRefreshAction is set, and any spin requested before the menu existed is started
   * here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if(this.shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if(shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if(shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if(this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if(this.refreshSpinning) {
        this.startRefreshAnimation();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.createOptionsMenu(menuInflater, menu);
  }

  /**
   * Cancels a running lookup and the blinker and drops the service reference; the unbinding
   * already happened in onStop.
   */
  @Override
  public void onDestroy() {
    if(this.trackInfoLoader != null) {
      this.trackInfoLoader.cancel(true);
      this.trackInfoLoader = null;
    }
    if(this.titleBlinker != null) {
      this.titleBlinker.stop();
    }

    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Refresh saves the scroll position and re-expands the playlist; stop sends the stop action.
   * Share uses the service's now-playing text plus the URI for remote items, or the local current
   * item, with the TrackLabels label as the last resort. The shuffle entries leave handled false,
   * so super sees them too, while the repeat entries count as handled only when there is a
   * playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch(item.getItemId()) {
      case R.id.refresh:
        this.saveListPosition();
        this.expandPlaylist();
        buildEventName();
        this.getString(R.string.Audio603916_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio603916");
        handled = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.stop:
        if(this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
        }

        handled = true;
        break;

      case R.id.share:
        String text = "";
        if(this.audioService != null && this.audioService.isPrepared()) {
          String trackTitle = this.audioService.getNowPlayingText();
          if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
            text = this.getString(R.string.listening_to, trackTitle);
          }

          AudioItem currentItem = this.audioService.getCurrentItem();
          if(currentItem != null && currentItem.isRemote()) {
            if(text.length() > 0) {
              text = text + " ";
            }

            text = text + currentItem.uri;
          }
        } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          text = this.buildNowPlayingText(this.playlist.getCurrentItem());
        }

        String shareText;
        if(text.length() == 0) {
          shareText = this.getString(R.string.listening_to, TrackLabels.getLabel(this, this.selectedTrackIndex));
        } else {
          shareText = text;
        }

        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
        this.startActivity(shareIntent);
        handled = true;
        break;

      case R.id.shuffle_mode_off:
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.repeat_mode_all:
        if(this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
        if(this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if(this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      default:
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the scroll position each time the screen leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();
    this.saveListPosition();
    this.retainingInstance = false;
  }

  /**
   * Dialog 2 is filled from the stored fields; dialog 3 starts the lookup for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Every section with empty text is hidden (GONE) with its heading and divider. Only the
    // title is always shown, with a fallback string.
    if(id == 2) {
      if(this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if(titleView != null) {
          titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }

        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if(artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }

          if(artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }

          if(artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if(artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }

          if(artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }

          if(artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if(albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }

          if(albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }

          if(albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if(albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }

          if(albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }

          if(albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if(yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }

          if(yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }

          if(yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if(yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }

          if(yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }

          if(yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if(shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }

          if(shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }

          if(shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if(shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }

          if(shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }

          if(shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if(descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }

          if(descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }

          if(descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
              // The saved scroll offset is applied after layout by posting the scroll to the
              // scroll view.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Audio603916.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if(descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }

          if(descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }

          if(descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if(id == 3) {
      // There are three kinds of lookup. Live streams use StreamInfoTask unless isNewBadHtml
      // rejects the URI, in which case empty info is shown. Assets are read through a file
      // descriptor, and other items through FileInfoTask on the URI. Each running task is kept in
      // trackInfoLoader so it can be cancelled; with no pending item, a failure toast is posted.
      final AudioItem item = this.pendingTrackItem;
      if(item != null) {
        if(item.type.isLiveStream()) {
          if(this.isNewBadHtml(item.uri)) {
            this.pendingTrackItem = item;
            StreamInfoTask.ResultListener streamCallback = new Audio603916StreamInfoListener(this, item);
            StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
            this.trackInfoLoader = streamTask;
            streamTask.execute(new String[]{item.uri});
            return;
          }

          this.showTrackInfo(item, TrackInfo2.empty());
          return;
        }

        this.pendingTrackItem = item;
        TrackInfoListener fileCallback = new Audio603916FileTrackInfoListener(this, item);
        if(item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
          this.trackInfoLoader = assetTask;
          try {
            String uri = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Assets are opened relative to the playlist folder: folder "music" and URI "a.mp3"
            // give "music/a.mp3", while a null or empty folder leaves "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            this.trackInfoLoader = null;
            this.pendingTrackItem = null;
            if(this.uiHandler != null) {
              this.uiHandler.post(new Audio603916FallbackTrackInfoRunnable(this, item));
            }
            return;
          }
        }

        FileInfoTask fileTask = new FileInfoTask(fileCallback);
        this.trackInfoLoader = fileTask;
        fileTask.execute(new String[]{item.uri});
        return;
      }

      if(this.uiHandler != null) {
        this.uiHandler.post(new Audio603916TrackInfoFailureToast(this));
      }
    }
  }

  /**
   * Checks the submenu entries that match the effective shuffle and repeat modes.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if(shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if(subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if(checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if(repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if(subMenu != null) {
        Playlist.RepeatMode mode = this.getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch(mode) {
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
        if(checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch(requestCode) {
      case 1:
        // grantResults can be empty when the request is interrupted, so its length is checked
        // before index 0. Request code 3 sets an alarm, which is sound type 4.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending state is cleared for every request code, including codes passed on to super.
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * For expandable playlists, coming back to the screen refreshes the list according to
   * PlaylistManager's stored status. EXPANDED re-expands, SAVED loads with a one-day maximum age,
   * and any other status does nothing; AdLoader is reset first.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if(this.playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Audio603916_PlaylistManager.readStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
        return;
      }

      if(status == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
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

  /**
   * Marks that the instance is being kept across a configuration change; onPause clears the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves lookup, dialog and title state for onCreate. The dialog's scroll offset is read from the
   * live view and stored only while the dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if(this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }

    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if(this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Binds the audio service once, guarded by both flags, and binds the cache service. It then
   * registers each of the three local receivers once and brings the controls up to date. The audio
   * binding uses a START action intent with player type 0 through bindService alone.
   */
  @Override
  public void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if(!this.serviceBound && !this.bindRequested) {
      this.bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", (Uri) null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
      this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheBound) {
      this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when onStop has cleared the previous one.
    if(this.audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if(this.audioReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }

    if(this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if(this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }

    if(this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603916.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev528355.app507036.Audio603916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev528355.app507036.Audio603916.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev528355.app507036.Audio603916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev528355.app507036.Audio603916.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if(this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }

    this.updatePlaybackUi();
  }

  /**
   * Saves an expandable playlist unless PlaylistManager is already saving or expanding, then
   * cancels the cache sync. It then unbinds both services and unregisters the receivers. Finally
   * it drops the cached views, so updatePlaybackUi looks them up again, and stops the spin.
   */
  @Override
  public void onStop() {
    super.onStop();
    if(this.playlistExpandable && !Audio603916_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }

    if(this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    if(this.serviceBound) {
      this.unbindService(this.audioConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.cacheBound) {
      this.unbindService(this.cacheConnection);
      this.cacheBound = false;
    }

    if(this.audioReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }

    if(this.ringtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if(this.playlistReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    this.trackTitleView = null;
    this.seekBar = null;
    this.stopRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Reacts to PlaylistManager results. LOADED and EXPANDED adopt the playlist from the static
   * holder, reapply the saved modes, sync it into the service and redraw. NOT_LOADED triggers an
   * expand, and an ERROR with status ERROR_EXPANDING stops the spin.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean updateService = true;
      if("com.mivorio.dev528355.app507036.Audio603916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Whether the service should receive the new list is decided before this.playlist is
        // replaced, by comparing the service's list with the old one. No service, or a service
        // holding a different playlist, means no update.
        if(Audio603916.this.audioService == null
            || Audio603916.this.audioService.getPlaylist() != null && !Audio603916.this.audioService.getPlaylist().isSamePlaylist(Audio603916.this.playlist)) {
          updateService = false;
        }

        Playlist.RepeatMode repeatMode = Audio603916.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio603916.this.getShuffleMode();
        Playlist loaded = Audio603916_PlaylistManager.getCurrentPlaylist();
        if(loaded != null) {
          Audio603916.this.playlist = loaded;
          // The modes come from preferences and replace whatever the loaded list carried.
          Audio603916.this.playlist.repeatMode = repeatMode;
          Audio603916.this.playlist.shuffleMode = shuffleMode;
          Audio603916.this.syncServicePlaylist(Audio603916.this.playlist);
          Audio603916.this.refreshTrackList();
          Audio603916.this.updateModeIcons();
          // The loaded list is saved straight back; the expand branch has no save because
          // expandPlaylist already asks for one.
          Audio603916.this.savePlaylist();
          if(updateService) {
            Audio603916.this.audioService.setPlaylist(Audio603916.this.playlist);
            Audio603916.this.audioService.retryCount = 0;
          }

          Audio603916.this.updatePlaybackUi();
          if(Audio603916.this.audioService != null && Audio603916.this.isPlayingThisPlaylist()
              && Audio603916.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Audio603916.this.resumeTitleBlink();
          }
        }
        return;
      }

      if("com.mivorio.dev528355.app507036.Audio603916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Audio603916.this.expandPlaylist();
        return;
      }

      if("com.mivorio.dev528355.app507036.Audio603916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if(Audio603916.this.audioService == null
            || Audio603916.this.audioService.getPlaylist() != null && !Audio603916.this.audioService.getPlaylist().isSamePlaylist(Audio603916.this.playlist)) {
          updateService = false;
        }

        Playlist.RepeatMode repeatMode = Audio603916.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio603916.this.getShuffleMode();
        Playlist expanded = Audio603916_PlaylistManager.getCurrentPlaylist();
        if(expanded != null) {
          Audio603916.this.playlist = expanded;
          Audio603916.this.playlist.repeatMode = repeatMode;
          Audio603916.this.playlist.shuffleMode = shuffleMode;
          Audio603916.this.syncServicePlaylist(Audio603916.this.playlist);
          Audio603916.this.refreshTrackList();
          Audio603916.this.updateModeIcons();
          if(updateService) {
            Audio603916.this.audioService.setPlaylist(Audio603916.this.playlist);
            Audio603916.this.audioService.retryCount = 0;
          }
        }

        // The spin stops even when no playlist came back.
        Audio603916.this.stopRefreshAnimation();
        return;
      }

      if(!"com.mivorio.dev528355.app507036.Audio603916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev528355.app507036.Audio603916.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusExtra = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
        if(statusExtra != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch(status) {
            case ERROR_EXPANDING:
              Audio603916.this.stopRefreshAnimation();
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
   * Service broadcasts are dropped unless the service holds this playlist. STATE_CHANGED updates
   * the buttons, blinker and title and redraws the rows. POSITION_CHANGED moves the seek bar,
   * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!Audio603916.this.isPlayingThisPlaylist()) {
        return;
      }

      if("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
        intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState, because valueOf throws for null or unknown
        // names.
        switch(AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if(Audio603916.this.audioService != null) {
              Audio603916.this.setTrackTitle(Audio603916.this.audioService.getNowPlayingText());
            }

            Audio603916.this.updatePlayPauseButtons(true);
            Audio603916.this.stopTitleBlink();
            if(Audio603916.this.seekBar != null) {
              Audio603916.this.seekBar.setProgress(0);
            }

            Audio603916.this.setCurrentTimeText("0:00");
            break;
          case Stopped:
            Audio603916.this.resetSeekBar();
            Audio603916.this.updatePlayPauseButtons(false);
            Audio603916.this.stopTitleBlink();
            // On stop, a real title is blanked while the no_track placeholder stays.
            if(Audio603916.this.statusText != null
                && !Audio603916.this.statusText.equals(Audio603916.this.getString(R.string.no_track))) {
              Audio603916.this.setTrackTitle("");
            }
            break;
          case Playing:
            Audio603916.this.updatePlaybackUi();
            Audio603916.this.updatePlayPauseButtons(true);
            Audio603916.this.stopTitleBlink();
            break;
          case Paused:
            Audio603916.this.updatePlayPauseButtons(false);
            Audio603916.this.resumeTitleBlink();
            break;
          default:
            break;
        }

        RecyclerView.Adapter adapter = Audio603916.this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      if("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
        if(Audio603916.this.seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
          Audio603916.this.seekBar.setProgress(position);
          Audio603916.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }

      if("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
        if(text != null && text.length() != 0) {
          // A new text that arrives while the service is stopped is blanked if a real title is
          // showing; an empty or missing text shows no_track.
          if(Audio603916.this.audioService != null && Audio603916.this.audioService.getState() == AudioService.PlaybackState.Stopped
              && Audio603916.this.statusText != null
              && !Audio603916.this.statusText.equals(Audio603916.this.getString(R.string.no_track))) {
            text = "";
          }
        } else {
          text = Audio603916.this.getString(R.string.no_track);
        }

        Audio603916.this.setTrackTitle(text);
        return;
      }

      if(!"com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
        if(errorMessage != null) {
          Audio603916.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * For every row, brings the cache records in line with the files on disk and with playback,
   * running off the main thread. It returns whether anything changed, so onPostExecute can redraw,
   * and stops between rows once cancelled.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio603916 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if(currentPlaylist != null && activity.cacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if(activity.audioService != null) {
          boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another list is playing, currentItem comes from AudioItem.empty(), and isCurrent
          // below is only used together with playingThisPlaylist.
          AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for(int index = 0; index < count && !this.isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if(item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if(activity.cacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                // Downloaded flag set but caching off or the file gone: the flag is cleared. State
                // DOWNLOADED without the flag: the flag is set if the file exists, and otherwise
                // the state drops to NONE.
                if(cacheItem.downloaded) {
                  if(!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                    activity.cacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.cacheService.setDownloaded(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued rows start downloading when auto-download is on. A PLAYING or STREAMING
                // status left on a row that is not the current one becomes STOPPED.
                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if(item.isCacheable() && !item.type.isLiveStream()) {
                    activity.cacheService.startDownload(item.uri);
                  }
                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current row mirrors the service: STREAMING or PLAYING while playing, PAUSED
              // while paused, and left untouched otherwise.
              if(playingThisPlaylist && isCurrent) {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if(activity.audioService.isPlaying()) {
                  if(activity.audioService.isStreaming()) {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if(!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }

                service.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without an audio service, only the disk checks run.
          int count = activity.playlist.size();
          changed = false;
          for(int index = 0; index < count && !this.isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if(item != null) {
              String uri = item.uri;
              if(activity.cacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if(cacheItem.downloaded) {
                  if(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setDownloaded(uri, false);
                } else {
                  if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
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
      } else if(activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }

      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws the list only when the run finished without being cancelled and changed something.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if(!this.isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Called by the track-info callbacks once the lookup has ended: the finished task is
   * dropped so cancelling has nothing left to stop.
   */
  void resetTrackInfo() {
    trackInfoLoader = null;
  }

  /**
   * The lookup's item is used up and a new dialog starts at the top.
   */
  void prepareTrackInfoDialog() {
    pendingTrackItem = null;
    trackInfoScrollY = 0;
  }

  /**
   * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
   */
  void updateTrackLabels() {
    removeDialog(2);
  }
}
