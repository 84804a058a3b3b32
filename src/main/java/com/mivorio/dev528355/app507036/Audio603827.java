/*
 * Screen that lists a set of audio tracks and plays them through a bound audio service, with play,
 * pause, previous and next buttons, a seek bar, shuffle and repeat indicators, a shared track
 * title line and a track info dialog. The playlist is either built inline from resource arrays in
 * onCreate or loaded and expanded by a playlist manager service, whose result arrives as a local
 * broadcast that installs it here and hands it to the audio service. onStart binds the audio and
 * cache services and registers three local receivers, and onStop saves, unbinds and unregisters
 * them again, so the service and cache fields are only meaningful between the two. Broadcasts from
 * the audio service change the controls only while that service holds this screen's playlist. The
 * track context menu sets a track as ringtone, notification or alarm sound after a write-settings
 * and storage permission chain, shares it, downloads or deletes its cached copy, and controls its
 * playback.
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
 * Acts as the click listener for every control button and as the adapter's listener for row taps
 * and row context menus, so one instance routes all user input.
 */
public class Audio603827 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  private static boolean sEnabled = true;
  /**
   * Static, so every instance of this screen shares one policy; checkAccess asks it with the key
   * "none".
   */
  private static MivorioActivity.AccessPolicy adManager = new MivorioActivity.AccessPolicy();
  /**
   * Built in onCreate with a fixed size and a linear layout manager; its adapter is created once
   * by updatePlaylistAdapter and is otherwise only given new playlists.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Cached lazily by setTrackTitle; playTrack and onStop set it to null, which also makes
   * refreshPlaybackUi rewrite the title from the service.
   */
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Looked up again on every refreshPlaybackUi and set to null in onStop, so the receivers and
   * progressUpdater check it for null before use.
   */
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * True only between onServiceConnected and onStop or a disconnect; audioService itself is not
   * cleared on disconnect.
   */
  private boolean serviceBound = false;
  /**
   * Set when a bind request is issued, so onStart does not bind a second time while a first bind
   * is still pending; onStop clears it together with serviceBound.
   */
  private boolean serviceBinding = false;
  /**
   * Obtained from the binder's serviceReference in onServiceConnected, so it can be null before
   * the first connection, if that reference is empty, and after onDestroy.
   */
  private AudioService audioService;
  /**
   * The list shown by the adapter; onServiceConnected swaps it for the service's own instance when
   * both describe the same playlist, so both then share current index and order.
   */
  private Playlist playlist;
  /**
   * Last text written to the title line; saved in onSaveInstanceState and compared with the
   * no_track string to decide whether a new title may overwrite it.
   */
  private String statusText;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * 1, 2 or 3 for ringtone, notification or alarm while a permission chain is running, and -1 when
   * none is; the same number is used as the permission request code.
   */
  private int pendingPermissionCode = -1;
  /**
   * Track index paired with pendingPermissionCode; both are reset to -1 together whenever the
   * chain is declined, cancelled or completed.
   */
  private int pendingTrackIndex = -1;
  private Toast toast = null;
  /**
   * applyThemeColors, called from onCreate, overwrites both colors; when no toolbar theme resolves
   * and -1 is passed the primary color keeps this initial value.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * Only changed by applyColors when it receives a background other than -1.
   */
  private int controlsBackgroundColor;
  /**
   * These flags decide which context menu entries are added and whether the matching actions run;
   * the share menu flag also decides whether the share item stays in the options menu.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareContextEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * True when the track list is produced by the playlist manager service rather than built inline;
   * it decides whether onStop saves the playlist and whether onRestart reloads or expands it.
   */
  private boolean playlistExpandable;
  private boolean retainingInstance;
  /**
   * Local broadcasts only reach receivers in this app's process; obtained in onCreate before
   * onStart registers anything with it.
   */
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Set in cacheConnection.onServiceConnected; context menu actions fall back to starting the
   * cache service with an intent whenever this is null.
   */
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  /**
   * Cancelled and dropped in onStop so a running reconciliation does not outlive the screen's
   * visible period.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated by onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
   * onSaveInstanceState can read its scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog's scroll view, carried through onSaveInstanceState so a
   * recreated dialog reopens at the same place.
   */
  int trackInfoScrollY;
  /**
   * These strings are what onPrepareDialog shows in the info dialog; each one that is null or
   * empty hides its section, and all are saved and restored with the instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being looked up; non-null means a lookup is pending, and onCreate treats a
   * restored value as a dialog still to be shown.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Volatile because it is read and written across threads; a live stream whose uri equals it gets
   * an empty status instead of a new network lookup.
   */
  volatile String lastBadHtml;
  /**
   * True while the info dialog is meant to be visible; the dialog's OK and cancel handlers clear
   * it, and it is saved across recreation.
   */
  boolean showingTrackInfo;

  /**
   * Visibility the next blink tick will apply; it flips on each tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted from lookup callbacks run on
   * the UI thread.
   */
  private final Handler mainHandler = new Handler();

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Receives the audio service reference and reconciles its playlist with this screen's one, then
   * starts any requested auto play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Audio603827.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      Audio603827.this.serviceBound = true;
      // Done first so the seek bar, times and buttons match the service before the playlist is
      // adjusted below.
      Audio603827.this.refreshPlaybackUi();
      // A paused track on this playlist starts the blinking current time at once, since no
      // STATE_CHANGED broadcast arrives for a state that already holds.
      if ((Audio603827.this.audioService != null) && (Audio603827.this.isPlayingThisPlaylist()) && (Audio603827.this.audioService.getState() == AudioService.PlaybackState.Paused))
        Audio603827.this.startBlink();
      // Three cases: the service has a non-empty playlist equal to this one, so this screen adopts
      // the service's instance; the service has none or an empty one, so it gets this screen's
      // list; or it holds a different playlist, which is left alone.
      if ((Audio603827.this.playlist != null) && (Audio603827.this.audioService != null)) {
        Playlist servicePlaylist = Audio603827.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          if (Audio603827.this.playlist.isSamePlaylist(servicePlaylist)) {
            Audio603827.this.playlist = servicePlaylist;
            // Each hand-over resets the retry counter and turns auto resume off, the same reset
            // every direct playback command in this class performs.
            Audio603827.this.audioService.retryCount = 0;
            Audio603827.this.audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) Audio603827.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        } else {
          Audio603827.this.audioService.setPlaylist(Audio603827.this.playlist);
          Audio603827.this.audioService.retryCount = 0;
          Audio603827.this.audioService.setAutoResume(false);
        }
        // An explicit track from the launching intent wins over autoPlayPending; both are consumed
        // here so a later reconnect does not play again.
        if (Audio603827.this.autoPlayTrack >= 0) {
          Audio603827.this.playTrack(Audio603827.this.autoPlayTrack);
          Audio603827.this.autoPlayTrack = -1;
          Audio603827.this.autoPlayPending = false;
        } else if (Audio603827.this.autoPlayPending) {
          Audio603827.this.playTrack(0);
          Audio603827.this.autoPlayPending = false;
        }
      }
      Audio603827.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the bound flag drops; audioService keeps its last reference, so code below checks
      // isPlayingThisPlaylist rather than serviceBound.
      Audio603827.this.serviceBound = false;
    }
  };

  /**
   * Each tick flips the current time between VISIBLE and INVISIBLE. INVISIBLE keeps the
   * view's space, so the controls do not shift. Runs while paused.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    // Example: blinkVisible starts false, so the first tick hides the time and sets blinkVisible
    // true, and the next tick shows it again.
    @Override
    public final void run()
    {
      if (Audio603827.this.currentTimeView != null)
      {
        TextView view;
        int visibility;
        if (Audio603827.this.blinkVisible)
        {
          view = Audio603827.this.currentTimeView;
          visibility = View.VISIBLE;
        }
        else
        {
          view = Audio603827.this.currentTimeView;
          visibility = View.INVISIBLE;
        }
        view.setVisibility(visibility);
        Audio603827.this.blinkVisible = !Audio603827.this.blinkVisible;
      }
    }
  });

  /**
   * Builds the sentence shared for a track: the title followed by the non-empty artist, album and
   * year in brackets, plus the uri for a remote item; an item without title shows its uri, and a
   * null item gives an empty description.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String descr = "";
    if (item != null)
    {
      String label = item.title;
      if ((label != null) && (label.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Brackets are added only when at least one of artist, album or year is non-empty; a bare
        // title is used as is.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = label + " (";
          // Example: artist "A", album "B", year "1999" gives "Title (A, B, 1999)"; artist only
          // gives "Title (A)".
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (!hasAlbum)
          {
            if (hasYear)
              details = details + year;
          }
          else
          {
            // No artist but an album: "Title (B, 1999)", or "Title (B)" without year.
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          label = details + ")";
        }
        // Remote items also carry their uri, separated by one space when a label exists, so a
        // shared text points at the stream or file address.
        descr = item.isRemote() ? (label.length() > 0 ? label + " " : label) + item.uri : label;
      }
      else
      {
        // Without a title, the uri alone describes the item, and an empty uri leaves the
        // description empty.
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          descr = item.uri;
      }
    }
    // The description is placed into the listening_to string resource.
    return getString(R.string.listening_to, descr);
  }

  /**
   * Moves the seek bar and current time once a second while the service is playing;
   * refreshPlaybackUi posts it the first time.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio603827.this.audioService != null)
      {
        if (Audio603827.this.seekBar != null)
        {
          int position = Audio603827.this.audioService.getCurrentPosition();
          // -1 from getCurrentPosition means no position; the time then reads "0:00".
          if (position != -1)
          {
            Audio603827.this.seekBar.setProgress(position);
            Audio603827.this.setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            Audio603827.this.seekBar.setProgress(position);
            Audio603827.this.setCurrentTimeText("0:00");
          }
          // The runnable re-posts itself on the seek bar only while playing, so it stops by itself
          // once playback stops and needs a new post from refreshPlaybackUi to start again.
          if (Audio603827.this.audioService.isPlaying())
            Audio603827.this.seekBar.postDelayed(Audio603827.this.progressUpdater, 1000L);
        }
      }
    }
  };
  /**
   * Passed to TrackLabels.getLabel when building the fallback share text.
   */
  int currentIndex = -1;
  /**
   * Receives the cache service reference; once connected, the context menu actions call it
   * directly instead of sending intents.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      Audio603827.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      Audio603827.this.cacheServiceBound = true;
      // The cache file is selected before the screen's own cache file is merged into it, so the
      // merge lands in the selected file.
      Audio603827.this.cacheService.selectFile("audio_cache.dat");
      Audio603827.this.cacheService.mergeCache("Audio603827_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio603827.this.cacheServiceBound = false;
      // A disconnect also drops the pending loader action.
      Audio603827.this.pendingAction = null;
    }
  };
  private TrackInfoLoader pendingAction;
  /**
   * The refresh action item while the options menu keeps it; null before the menu exists and when
   * refresh is removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records an expand request made before the menu existed, so onCreateOptionsMenu can replay it;
   * saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; true for a playlist produced by the manager
   * service.
   */
  private boolean needRefreshAction;

  private boolean autoPlayPending;
  /**
   * Track index from the AutoPlayTrack intent extra, or -1 when none; consumed once it has been
   * played.
   */
  private int autoPlayTrack = -1;
  private int lastRotation = -1;

  /**
   * Scrolls the list to the first fully visible row stored by saveListState, or to row 0 when
   * nothing is stored; getPreferences uses a file private to this activity.
   */
  private void restoreListPosition()
  {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
  }

  /**
   * Stores the scroll position and, with a playlist, its player state name and current index, all
   * in one commit.
   */
  private void saveListState()
  {
    if (this.layoutManager != null)
    {
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
      // is stored as 0.
      if (listIndex == -1)
        listIndex = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before onPause returns.
          editor.commit();
        }
      }
    }
  }

  /**
   * The intent carries only the file name, so the playlist itself is handed over through the
   * manager's static setter, and that must happen before startService for the service to find it.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.action.SAVE", null, this, Audio603827_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603827_playlist.json");
    Audio603827_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * maxAgeMillis is passed as MAX_AGE_MILLISECS. The result arrives as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    // onCreate passes 86400000 ms, which is 24 hours, or 0 when the info dialog still has to be
    // restored; onRestart passes 24 hours.
    Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.action.LOAD", null, this, Audio603827_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603827_playlist.json");
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  // Fills the track info fields from the item and, when available, the Shoutcast server status.
  private void fillTrackInfo(AudioItem item, TrackInfo2 status)
  {
    String shoutcastText;
    // A status identical to the TrackInfo2.empty() instance counts as no status, like null.
    if ((status != null) && (status != TrackInfo2.empty()))
    {
      String separator = System.getProperty("line.separator");
      // Example: item title "Radio" and server song "Song" give "Radio", a blank line, then
      // "Song"; an empty server song keeps just "Radio".
      this.trackInfoTitle = status.getSongTitle().length() > 0 ? item.title + separator + separator + status.getSongTitle() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(status.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    // Artist, album and year are emptied so onPrepareDialog hides those sections for this path.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Called by the stream lookup callbacks, possibly off the UI thread; it clears the lookup state
   * at once and posts the dialog work to the main handler.
   */
  void showShoutcastInfo(final AudioItem item, final TrackInfo2 status)
  {
    this.trackInfoTask = null;
    this.gettingTrackInfoItem = null;
    if (this.mainHandler != null)
    {
      this.mainHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed rather than dismissed, so the next lookup builds a
          // fresh one; the fields are filled before showDialog so onPrepareDialog reads the new
          // values.
          Audio603827.this.removeDialog(3);
          Audio603827.this.fillTrackInfo(item, status);
          Audio603827.this.trackInfoScrollY = 0;
          Audio603827.this.showingTrackInfo = true;
          Audio603827.this.showDialog(2);
          Audio603827.this.isNotLastBadUrl(item.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to this screen's playlist and to the service's playlist, updates the
   * indicator and persists the mode under PLAYLIST_MODE; a non-empty message is shown as a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist servicePlaylist;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service playlist is shuffled only if it does not already have the same order as this
      // screen's list; when both are one instance, as after onServiceConnected adopts it, the list
      // is shuffled once, not twice.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true))
        servicePlaylist.shuffle();
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // Saved with commit, so getShuffleMode reads the new value right away.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  private boolean canWriteSettings()
  {
    // Before Android 6.0 the write-settings permission is granted at install, so the check is
    // skipped.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Expands the refresh item's action view to show progress, or, while the menu item does not
   * exist yet, remembers the request in startProgressWhenReady.
   */
  private void toggleRefreshAction() {
    boolean deferred;
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      deferred = false;
    }
    else
    {
      deferred = true;
    }
    this.startProgressWhenReady = deferred;
  }

  /**
   * Collapses the refresh action if present and drops any deferred request.
   */
  private void stopRefreshAction()
  {
    if (this.refreshMenuItem != null)
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    this.startProgressWhenReady = false;
  }

  /**
   * Remembers which sound to set and for which track, then offers the system write-settings
   * screen. Any answer other than positive, and a
   * cancel, drop the pending request.
   */
  private void requestWriteSettingsPermission(int code, int trackIndex) {
    this.pendingPermissionCode = code;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE:
          Audio603827.this.pendingPermissionCode = -1;
          Audio603827.this.pendingTrackIndex = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE:
          // The positive button opens the system write-settings screen for this package and keeps
          // the pending request; onActivityResult receives it under request code 50.
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
          Audio603827.this.startActivityForResult(intent, 50);
          return;
        default:
          Audio603827.this.pendingPermissionCode = -1;
          Audio603827.this.pendingTrackIndex = -1;
          return;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio603827.this.pendingPermissionCode = -1;
        Audio603827.this.pendingTrackIndex = -1;
      }
    });
  }

  /**
   * "mounted" is the value of Environment.MEDIA_MOUNTED.
   */
  private static boolean isExternalStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Last step before setting a sound: without storage permission it either asks with a rationale
   * dialog first or requests it directly, using code as request code so onRequestPermissionsResult
   * maps back; with the permission it sets the sound at once and clears the pending request.
   */
  private void requestStoragePermissionThenSet(int code, int trackIndex) {
    this.pendingPermissionCode = code;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE:
              Audio603827.this.pendingPermissionCode = -1;
              Audio603827.this.pendingTrackIndex = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              // The pending field is read here because the listener runs later; it still holds the
              // code stored above.
              ActivityCompat.requestPermissions(Audio603827.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio603827.this.pendingPermissionCode);
              return;
            default:
              Audio603827.this.pendingPermissionCode = -1;
              Audio603827.this.pendingTrackIndex = -1;
              return;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio603827.this.pendingPermissionCode = -1;
            Audio603827.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, code);
      return;
    }
    // Maps codes 1, 2 and 3 to RingtoneManager's ringtone, notification and alarm types, which are
    // 1, 2 and 4; any other code sets nothing.
    switch (code)
    {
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
    this.pendingPermissionCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * trackIndex is the track index and soundType the sound type (1, 2 or 4). Checks run in this
   * order, and each failure shows a long toast and stops: external storage, playlist, valid item,
   * not a live stream, and a phone radio for ringtones.
   */
  private void setAsSound(int trackIndex, int soundType)
  {
    if (!isExternalStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }
    if (this.playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item;
    if (this.playlist.isValidIndex(trackIndex))
      item = this.playlist.getItem(trackIndex);
    else
      item = null;
    if (item == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }
    if ((!hasPhoneRadio()) && (soundType == RingtoneManager.TYPE_RINGTONE))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    // The work runs in SetRingtoneService with the item, the playlist folder and the sound type;
    // it answers with a broadcast that SetRingtoneReceiver listens for.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", soundType);
    startService(intent);
  }

  /**
   * A missing TelephonyManager counts as having a radio, so
   * the ringtone option stays.
   */
  private boolean hasPhoneRadio() {
    // "phone" is Context.TELEPHONY_SERVICE.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * A null uri returns false, which sends live streams without uri to the empty-status path.
   */
  private boolean isNotLastBadUrl(String url)
  {
    return (url != null) && (!url.equals(this.lastBadHtml));
  }

  /**
   * Paths come from the cache service, so with no bound service every file counts as absent.
   */
  private boolean isCachedFileOnDisk(String fileName)
  {
    return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.cacheService.getFilePath(fileName)).exists());
  }

  /**
   * Menu entries are added with the track index as item id and the action as group id, so both are
   * read back here; groups 1 to 4 and 6 come from onCreateItemContextMenu, and groups 11 to 19 act
   * on the cache and on playback.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int trackIndex = item.getItemId();
    // -1 marks an entry that does not belong to a track and goes to the base class.
    if (trackIndex == -1)
      return super.onContextItemSelected(item);
    int groupId = item.getGroupId();
    // Group 6 only stores the item and shows the progress dialog; onPrepareDialog for dialog 3
    // then starts the lookup.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(trackIndex);
        if (audioItem != null)
        {
          this.gettingTrackInfoItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Each sound type first needs write-settings access and then storage permission; without the
    // first, the chain starts at the write-settings prompt and resumes in onActivityResult.
    case 1:
      if (this.ringtoneEnabled)
      {
        if (canWriteSettings())
          requestStoragePermissionThenSet(1, trackIndex);
        else
          requestWriteSettingsPermission(1, trackIndex);
      }
      break;
    case 2:
      if (this.notificationSoundEnabled)
      {
        if (canWriteSettings())
          requestStoragePermissionThenSet(2, trackIndex);
        else
          requestWriteSettingsPermission(2, trackIndex);
      }
      break;
    case 3:
      if (this.alarmSoundEnabled)
      {
        if (canWriteSettings())
          requestStoragePermissionThenSet(3, trackIndex);
        else
          requestWriteSettingsPermission(3, trackIndex);
      }
      break;
    case 4:
      if (this.shareContextEnabled)
      {
        Intent intent = null;
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(trackIndex);
          if (audioItem != null)
          {
            String text = buildNowPlayingText(audioItem);
            // An empty built text falls back to a label from TrackLabels for currentIndex.
            String shareText = text.length() == 0 ? getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentIndex)) : text;
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null)
          startActivity(intent);
      }
      break;
    // Download then play: a PLAY pending intent for this track is built and handed to the cache
    // service, which fires it after downloading; it also carries a pending intent to reload the
    // playlist file.
    case 11:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(trackIndex);
        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
        {
          // Each PendingIntent gets a fresh request code from IdGenerator, so intents with equal
          // actions do not replace one another.
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = this.playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
          // PLAYER_TYPE 0 is the same value the play button and onStart send.
          playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null)
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", currentPlaylist.id);
          playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio603827_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty()))
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
          Intent loadIntent = Audio603827_PlaylistManager.createLoadIntent(this, "Audio603827_playlist.json");
          playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (pendingIntent != null)
          {
            // With a bound cache service the download is requested directly; otherwise a DOWNLOAD
            // intent with AUTOPLAY true carries the same pending intent to a started service.
            if (this.cacheService != null)
            {
              this.cacheService.download(audioItem.uri, false, true, pendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(downloadIntent);
            }
            getEventPrefix();
            getString(R.string.Audio603827_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603827");
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Download only: same checks as above, with AUTOPLAY false in the fallback intent.
    case 12:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(trackIndex);
        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
        {
          if (this.cacheService == null)
          {
            Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
            startService(intent);
          }
          else
          {
            this.cacheService.startDownload(audioItem.uri);
          }
        }
      }
      break;
    // Cancelling needs the bound cache service; without it the action does nothing.
    case 13:
      if ((this.playlist != null) && (this.cacheService != null))
      {
        AudioItem audioItem = this.playlist.getItem(trackIndex);
        if (audioItem != null)
          this.cacheService.cancelDownload(audioItem.uri);
      }
      break;
    case 14:
    case 15:
      playTrack(trackIndex);
      getEventPrefix();
      getString(R.string.Audio603827_activity_title);
      Analytics.logEvent("Audio", "Play", "Audio603827");
      break;
    // Pause and stop act only when the service holds this playlist and the track is its current
    // one, so an entry for another track cannot pause the playing one.
    case 16:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
      {
        this.audioService.retryCount = 0;
        this.audioService.setAutoResume(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
      {
        this.audioService.retryCount = 0;
        this.audioService.setAutoResume(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    // Rewinds the track: the current track also seeks to 0 in the service, and in both cases the
    // cache service stores position 0 for the uri; the list redraws only if something changed.
    case 18:
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean changed = false;
        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackIndex)))
        {
          this.audioService.retryCount = 0;
          this.audioService.setAutoResume(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null)
            this.cacheService.setPosition(this.playlist.getUri(trackIndex), 0);
          changed = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setPosition(this.playlist.getUri(trackIndex), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      break;
    // Deletes the cached file directly through the bound service, or through a DELETE intent when
    // unbound.
    case 19:
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(trackIndex);
        if (audioItem != null)
        {
          if (this.cacheService == null)
          {
            Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
            startService(intent);
          }
          else
          {
            this.cacheService.deleteFile(audioItem.uri);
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
   * Inflates the controls, wires the buttons and list, restores saved state, then picks the
   * playlist source; applyThemeColors runs last, once every control exists.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio603827_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID, so the inflated controls keep the id of their own root view.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton) findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton) findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // Becomes true when the info dialog was visible or a lookup was pending before recreation; it
    // then makes the playlist load accept age 0 below.
    boolean trackInfoPending;
    if (savedInstanceState != null)
    {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.gettingTrackInfoItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.gettingTrackInfoItem != null)
        trackInfoPending = true;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    // Read only on a fresh launch, so a configuration change does not play the track again.
    if (intent != null && savedInstanceState == null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // When the manager is idle: a manager-built playlist is loaded from its saved JSON, otherwise
    // the playlist is built here from the files, titles, descriptions and types arrays with the
    // saved modes.
    if (!Audio603827_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio603827_track_types, R.array.Audio603827_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio603827/playlist_17";
        Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Audio603827_track_files, R.array.Audio603827_track_titles, R.array.Audio603827_track_descriptions, R.array.Audio603827_track_types);
        filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        filledExpander.shuffleMode = getShuffleMode();
        filledExpander.repeatMode = getRepeatMode();
        filledExpander.ownerClass = getClass().getName();
        // The inline list is complete here, so the adapter can be filled at once; the manager path
        // fills it later in PlaylistManagerReceiver.
        this.playlist = filledExpander.build();
        updatePlaylistAdapter();
      }
    }
    else
    {
      // The manager is already loading or expanding: its broadcast will deliver the playlist, so
      // only the flags are set on a fresh launch and the progress action is shown while expanding.
      if (savedInstanceState == null)
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio603827_track_types, R.array.Audio603827_track_files);
      if (Audio603827_PlaylistManager.isExpanding(this))
        toggleRefreshAction();
    }
    // AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // "window" is Context.WINDOW_SERVICE.
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null)
      this.lastRotation = display.getRotation();
    // -1 makes applyThemeColors take the toolbar theme's text color.
    applyThemeColors(-1);
  }

  /**
   * backgroundColor -1 keeps the current controls background; the accent color always goes to
   * applyThemeColors.
   */
  @Override
  protected final void applyColors(int backgroundColor, int accentColor)
  {
    if (backgroundColor != -1)
    {
      this.controlsBackgroundColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(this.controlsBackgroundColor);
    }
    applyThemeColors(accentColor);
  }

  /**
   * Play, pause, previous, next, title and both times use primaryColor; the shuffle and repeat
   * indicators use secondaryColor, derived from the toolbar theme when one resolves and otherwise
   * equal to primaryColor.
   */
  private void applyThemeColors(int iconColor)
  {
    // -1 means no color given: the toolbar theme's text color is used if that theme exists.
    if (iconColor == -1)
    {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        this.primaryColor = iconColor;
      }
    }
    else
    {
      this.primaryColor = iconColor;
    }
    this.secondaryColor = this.primaryColor;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
      this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.primaryColor);
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null)
      titleText.setTextColor(this.primaryColor);
    TextView currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null)
      currentTimeText.setTextColor(this.primaryColor);
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null)
      nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
      shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null)
      repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    TextView totalTimeText = (TextView) findViewById(R.id.time_total);
    if (totalTimeText != null)
      totalTimeText.setTextColor(this.primaryColor);
  }

  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Id 2 is the track info dialog and id 3 the progress dialog shown during a lookup; the activity
   * caches created dialogs until removeDialog, which is why updateTrackLabels and
   * showShoutcastInfo remove them.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          Audio603827.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Audio603827.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling during a lookup stops the task, forgets the item and removes the dialog, so
          // a later lookup builds a fresh one.
          if (Audio603827.this.trackInfoTask != null)
          {
            Audio603827.this.trackInfoTask.cancel(true);
            Audio603827.this.trackInfoTask = null;
            Audio603827.this.gettingTrackInfoItem = null;
            Audio603827.this.removeDialog(3);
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
   * The share item stays only when enabled; the refresh item stays only for a manager-built
   * playlist, and a deferred expand request is replayed once the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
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
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
        toggleRefreshAction();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Stops the lookup task and the blinker before the activity goes away, then drops the service
   * reference.
   */
  @Override
  public void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    if (this.blinker != null)
    {
      this.blinker.stop();
    }
    this.gettingTrackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null)
      {
        // Any mode other than SEQUENTIAL checks the "on" entry.
        MenuItem shuffleChoice = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleChoice != null)
          shuffleChoice.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null)
      {
        // Modes other than ONE_TRACK and ALL_TRACKS keep the "off" entry checked.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatChoiceId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK:
          repeatChoiceId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          repeatChoiceId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem repeatChoice = repeatMenu.findItem(repeatChoiceId);
        if (repeatChoice != null)
          repeatChoice.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // The scroll position is saved before expanding so the rebuilt list can return to it.
      saveListState();
      expandPlaylist();
      getEventPrefix();
      getString(R.string.Audio603827_activity_title);
      Analytics.logEvent("Audio", "Refresh", "Audio603827");
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    // With a prepared service, its now-playing text and a remote item's uri are shared; otherwise
    // the playlist's current item is described; with nothing found, a TrackLabels label is used.
    case R.id.share:
      String text = "";
      if ((this.audioService != null) && (this.audioService.isPrepared()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        // The no_track text is not shared as a track name.
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
          text = getString(R.string.listening_to, nowPlaying);
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentIndex)) : text;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      // The shuffle entries leave handled false, so they also reach the base class.
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Negative positions, such as a row no longer bound, are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0)
      return;
    playTrack(position);
    getEventPrefix();
    getString(R.string.Audio603827_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio603827");
  }

  /**
   * Each entry uses the row position as item id and the action as group id; the ringtone entry
   * needs a phone radio as well as its flag.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasPhoneRadio()))
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationSoundEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmSoundEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareContextEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * The current index moves on this screen's playlist even when the service is missing; playback
   * starts only when the adapter has an item at that index and a service exists.
   */
  private void playTrack(int index) {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if (((adapter != null ? adapter.getItem(index) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.retryCount = 0;
      this.audioService.setAutoResume(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes refreshPlaybackUi replace the title with the
      // service's now-playing text.
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        // If not yet bound, the play intent also binds, and onServiceConnected then refreshes the
        // controls.
        bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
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
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio603827_activity_title);
  }

  @Override
  protected final boolean checkAccess()
  {
    // Access is decided by the shared policy with the key "none".
    return adManager.isAllowed(this, "none");
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * statusText is kept in step with the view so it can be saved and compared later.
   */
  private void setTrackTitle(String text) {
    this.statusText = text;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView) findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(text);
  }

  /**
   * The view is looked up again after onStop cleared nothing but the seek bar and title; the time
   * views stay cached.
   */
  private void setCurrentTimeText(String text) {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView) findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  private void setTotalTimeText(String text) {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView) findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(text);
  }

  /**
   * Looks the seek bar up again if onStop cleared it.
   */
  private void resetProgress()
  {
    if (this.seekBar == null)
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  private void startBlink()
  {
    if (this.blinker != null)
      this.blinker.start();
  }

  /**
   * Both indicators read the persisted modes, so they show what the preferences hold.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  // Points the service at the newly loaded playlist, keeping the current track when the
  // service was already playing an equivalent playlist.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist currentPlaylist = this.audioService.getPlaylist();
      if (currentPlaylist != null)
      {
        Playlist.sync();
        // This runs after this.playlist has become newPlaylist, so the check compares the
        // service's list with the new one; when the service plays some other playlist, nothing is
        // handed over.
        if (!currentPlaylist.matches(this.playlist))
        {
          if (!currentPlaylist.isSamePlaylist(newPlaylist))
            return;
          int index = currentPlaylist.getCurrentIndex();
          // The service playlist's index is trusted only if its item in the new list is the one the service is
          // actually on. Otherwise that item is looked up in the new list, first as an item, then
          // by uri. Example: the service is on item X at index 3 and the new list has X at 5, so 5
          // becomes current.
          if ((index == -1) || (!AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          // An index not found stays -1 and the new list keeps its own current index.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new list inherits the service's playback state before it replaces the service's
        // playlist.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.retryCount = 0;
    }
  }

  /**
   * Request code 50 is the system write-settings screen; the permission is checked again rather
   * than trusting the result code, and the chain continues to the storage step only with both
   * pending values set.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingPermissionCode != -1) && (this.pendingTrackIndex != -1))
          requestStoragePermissionThenSet(this.pendingPermissionCode, this.pendingTrackIndex);
      }
      else
      {
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves the list position and player state each time the screen leaves the foreground.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListState();
    this.retainingInstance = false;
  }

  /**
   * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup that will later
   * replace it with dialog 2.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each section below is shown only when its text is non-empty, and is otherwise
      // removed from the layout. A track without album or year therefore shows no empty
      // headings.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the dialog has laid out its text.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio603827.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
        return;
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.gettingTrackInfoItem;
      if (item != null)
      {
        // Live streams query the server status unless their uri equals lastBadHtml, in which case
        // the dialog opens at once with the empty status.
        if (item.type.isLiveStream())
        {
          if (isNotLastBadUrl(item.uri))
          {
            this.gettingTrackInfoItem = item;
            StreamInfoTask.ResultListener shoutcastListener = new Audio603827StreamInfoListener(this, item);
            StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
            this.trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
            return;
          }
          showShoutcastInfo(item, TrackInfo2.empty());
          return;
        }
        this.gettingTrackInfoItem = item;
        TrackInfoListener tagListener = new Audio603827FileTrackInfoListener(this, item);
        // Asset items are read through a file descriptor relative to the playlist folder; example:
        // folder "audio" and uri "a.mp3" open "audio/a.mp3", and an empty folder opens "a.mp3".
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(tagListener);
          this.trackInfoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // A failed open clears the lookup and shows the fallback info posted on the main
            // handler.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.gettingTrackInfoItem = null;
            if (this.mainHandler != null)
            {
              this.mainHandler.post(new Audio603827FallbackTrackInfoRunnable(this, item));
            }
            return;
          }
        }
        // All other items are looked up by uri.
        FileInfoTask remoteTask = new FileInfoTask(tagListener);
        this.trackInfoTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      // With no item to look up, a failure toast is posted.
      if (this.mainHandler != null)
      {
        this.mainHandler.post(new Audio603827TrackInfoFailureToast(this));
      }
    }
  }

  /**
   * Request codes 1, 2 and 3 match the pending codes used when asking; an empty grantResults array
   * counts as denied, and the pending request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingPermissionCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Previous and next go through the service when it holds this playlist; otherwise they only move
   * this screen's selection and redraw the list.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
    int id = view.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.retryCount = 0;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // Without a playlist the service is asked for track 0.
        intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventPrefix();
        getString(R.string.Audio603827_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603827");
      }
    }
    else if (id == R.id.pause)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    }
    else if (id == R.id.prev)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with its toast.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode)
      {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        return;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  /**
   * Hands the manager a playlist built here with name, source, modes and owner but no tracks
   * added, then asks it to fill it from the four resource arrays and save it afterwards; the
   * progress action shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio603827_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio603827/playlist_17";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClass = getClass().getName();
    Audio603827_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603827_track_files);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603827_track_titles);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603827_track_descriptions);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603827_track_types);
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603827_playlist.json");
    intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    toggleRefreshAction();
  }

  /**
   * For a manager-built playlist, the manager's status decides: EXPANDED expands again, SAVED
   * reloads a file up to 24 hours old, and other states do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdLoader.reset();
      PlaylistStatus status = Audio603827_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Binds both services and registers the three local receivers; each registration is guarded by
   * its field being null, and onStop nulls them, so repeated starts do not register twice.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      // The START intent is used only to bind.
      Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheServiceBound)
    {
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
    }
    // Brings the controls up to date with whatever service reference is already held.
    refreshPlaybackUi();
  }

  /**
   * Saves a manager-built playlist unless the manager is saving or expanding already, then
   * releases everything onStart acquired and collapses the refresh action.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio603827_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheServiceBound)
    {
      unbindService(this.cacheConnection);
      this.cacheServiceBound = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Dropping the cached views makes later calls look them up again.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAction();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // The flag is cleared again by onPause.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Stopping alone could leave the time hidden, so it is made visible again.
   */
  private void stopTitleBlink() {
    if ((this.blinker != null) && (this.currentTimeView != null))
    {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * With a service holding this playlist, the seek bar, times, title and buttons follow the
   * service; otherwise all controls are reset to no track and stopped.
   */
  private void refreshPlaybackUi()
  {
    this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingThisPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is only replaced when its view was dropped, nothing was shown yet, or it
          // shows no_track, so text set by a broadcast is kept.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
            setTrackTitle(this.audioService.getNowPlayingText());
          int position = this.audioService.getCurrentPosition();
          String timeText;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            timeText = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTimeText(timeText);
          int duration = this.audioService.getDuration();
          // -1 from getDuration shows "0:00".
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // Only user drags act, and they seek the service only while it holds this playlist; the
        // time text follows the thumb either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if ((fromUser) && (Audio603827.this.audioService != null))
            {
              if (Audio603827.this.isPlayingThisPlaylist())
                Audio603827.this.audioService.seekTo(progress);
              Audio603827.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTitleBlink();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only while this
   * playlist is playing.
   */
  private void updatePlayPauseButtons(boolean servicePlaying)
  {
    // Pause shows only when the service reports playing and holds this playlist.
    boolean playing = (servicePlaying) && (isPlayingThisPlaylist());
    if (this.playButton == null)
      this.playButton = ((ImageButton) findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (playing)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton) findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (playing)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * One toast is reused, so fast repeated taps replace its text instead of queuing more toasts.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The pending item is stored only when set, so a restored bundle without it means no lookup
    // was running.
    if (this.gettingTrackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read live from the dialog's scroll view only while the dialog is
    // showing.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist, restores the scroll position,
   * then runs any requested auto play.
   */
  private void updatePlaylistAdapter() {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio603827));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.playlist);
    }
    restoreListPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Auto play starts only when the service is stopped, or paused on another playlist, so it
        // never interrupts this playlist.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayPending)
          return;
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(0);
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * Holds the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE, separate from the
   * per-activity list position file.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.RepeatMode loadSavedRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    // Without a stored value the default name gives OFF; Enum.valueOf throws
    // IllegalArgumentException on a name that matches no constant.
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode loadSavedShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * The stored mode wins; the playlist, then the service, then SEQUENTIAL are used only when no
   * preferences object is returned.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
    if (shuffleMode == null)
    {
      if (this.playlist != null)
        shuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        shuffleMode = this.audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
    if (repeatMode == null)
    {
      if (this.playlist != null)
        repeatMode = this.playlist.repeatMode;
      else if (this.audioService != null)
        repeatMode = this.audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * True whenever the service holds this playlist, whether playing, paused or stopped.
   */
  private boolean isPlayingThisPlaylist() {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * SEQUENTIAL shows the shuffle icon in the dimmer secondary color and SHUFFLE tints the current
   * icon with the primary color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.secondaryColor;
        break;
      case SHUFFLE:
        color = this.primaryColor;
        break;
      default:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the repeat
   * icon, both in the primary color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF:
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.secondaryColor;
        break;
      case ONE_TRACK:
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.primaryColor;
        break;
      case ALL_TRACKS:
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = this.primaryColor;
        break;
      default:
        repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the service and this playlist, updates the icon and persists it under
   * REPEAT_MODE with commit.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (this.audioService != null)
      this.audioService.setRepeatMode(repeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * One listener serves both buttons and tells them apart by the button argument; cancel goes to a
   * separate listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventPrefix() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps the RingtoneManager types alarm, ringtone and notification to their names; any other
   * value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    int nameId;
    if (soundType != RingtoneManager.TYPE_ALARM)
    {
      switch (soundType)
      {
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
      }
    }
    else
    {
      nameId = R.string.alarm_sound;
    }
    return getString(nameId);
  }

  // Reconciles the cache state of every playlist item with the files on disk and the player state.
  final class CacheSyncTask extends AsyncTask
  {
    Audio603827 activity;

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Returns whether any cache entry changed, so onPostExecute redraws the list only then.
      Playlist playlist = this.activity.playlist;
      boolean changed = false;
      if ((playlist != null) && (this.activity.cacheService != null))
      {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When the service plays another playlist, the comparison item is AudioItem.empty()
          // instead of its current item.
          AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          // The loop checks isCancelled on every item, so onStop's cancel ends it early.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (this.activity.cacheService.isTracked(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                // An entry marked downloaded whose file is gone, or with caching turned off, loses
                // its downloaded mark.
                if (cacheItem.downloaded)
                {
                  if (!((cacheEnabled) && (this.activity.isCachedFileOnDisk(cacheItem.fileName))))
                  {
                    this.activity.cacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((cacheEnabled) && (this.activity.isCachedFileOnDisk(cacheItem.fileName)))
                    this.activity.cacheService.setDownloaded(uri, true);
                  else
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto download on, queued cacheable entries that are not live streams start
                // downloading.
                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isCacheable()) && (!item.type.isLiveStream()))
                    this.activity.cacheService.startDownload(item.uri);
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item's entry mirrors the service: STREAMING or PLAYING while playing,
              // PAUSED while paused; in any other state it is left as it is.
              if ((samePlaylist) && (isCurrent))
              {
                AudioCacheService cacheService;
                CacheItem.CacheState newState;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    cacheService = this.activity.cacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    cacheService = this.activity.cacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused())
                    continue;
                  cacheService = this.activity.cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                cacheService.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the file checks run; playback states are not touched.
          int size = this.activity.playlist.size();
          changed = false;
          for (int j = 0; (j < size) && (!isCancelled()); j++)
          {
            AudioItem item = this.activity.playlist.getItem(j);
            if (item != null)
            {
              String uri = item.uri;
              if (this.activity.cacheService.isTracked(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                if (cacheItem.downloaded)
                {
                  if ((cacheEnabled) && (this.activity.isCachedFileOnDisk(cacheItem.fileName)))
                    continue;
                  this.activity.cacheService.setDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if ((cacheEnabled) && (this.activity.isCachedFileOnDisk(cacheItem.fileName)))
                    this.activity.cacheService.setDownloaded(uri, true);
                  else
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService cacheService = this.activity.cacheService;
      }
      return changed;
    }

    /**
     * A cancelled task or no change leaves the list as it is.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * LOADED installs the loaded playlist, syncs it with the service, saves it and refreshes the
   * controls; NOT_LOADED starts an expansion; EXPANDED installs the result without saving and ends
   * the progress action; ERROR ends it only for ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean attach = true;
      if (loaded)
      {
        // The playlist is handed to the service only when one exists and holds no playlist or one
        // equal to this screen's current list.
        if ((Audio603827.this.audioService == null) || ((Audio603827.this.audioService.getPlaylist() != null) && (!Audio603827.this.audioService.getPlaylist().isSamePlaylist(Audio603827.this.playlist))))
          attach = false;
        // Modes are read before this.playlist is replaced, because their fallback reads the
        // current playlist.
        Playlist.RepeatMode repeatMode = Audio603827.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio603827.this.getShuffleMode();
        // The manager passes the result through its static current playlist, not through the
        // intent.
        Playlist loadedPlaylist = Audio603827_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio603827.this.playlist = loadedPlaylist;
          Audio603827.this.playlist.repeatMode = repeatMode;
          Audio603827.this.playlist.shuffleMode = shuffleMode;
          Audio603827.this.syncServicePlaylist(Audio603827.this.playlist);
          Audio603827.this.updatePlaylistAdapter();
          Audio603827.this.updateModeIndicators();
          Audio603827.this.savePlaylist();
          if (attach)
          {
            Audio603827.this.audioService.setPlaylist(Audio603827.this.playlist);
            Audio603827.this.audioService.retryCount = 0;
          }
          Audio603827.this.refreshPlaybackUi();
          // A paused track on this playlist starts blinking, as in onServiceConnected.
          if ((Audio603827.this.audioService != null) && (Audio603827.this.isPlayingThisPlaylist()) && (Audio603827.this.audioService.getState() == AudioService.PlaybackState.Paused))
            Audio603827.this.startBlink();
        }
        return;
      }
      if ("com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio603827.this.expandPlaylist();
        return;
      }
      if ("com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio603827.this.audioService == null) || ((Audio603827.this.audioService.getPlaylist() != null) && (!Audio603827.this.audioService.getPlaylist().isSamePlaylist(Audio603827.this.playlist))))
          attach = false;
        Playlist.RepeatMode repeatMode = Audio603827.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio603827.this.getShuffleMode();
        Playlist loadedPlaylist = Audio603827_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio603827.this.playlist = loadedPlaylist;
          Audio603827.this.playlist.repeatMode = repeatMode;
          Audio603827.this.playlist.shuffleMode = shuffleMode;
          Audio603827.this.syncServicePlaylist(Audio603827.this.playlist);
          Audio603827.this.updatePlaylistAdapter();
          Audio603827.this.updateModeIndicators();
          if (attach)
          {
            Audio603827.this.audioService.setPlaylist(Audio603827.this.playlist);
            Audio603827.this.audioService.retryCount = 0;
          }
        }
        Audio603827.this.stopRefreshAction();
        return;
      }
      if ((!"com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // PlaylistStatus.valueOf throws IllegalArgumentException for a status name that matches
          // no constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_EXPANDING:
            Audio603827.this.stopRefreshAction();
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
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Every broadcast is ignored while the service does not hold this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio603827.this.isPlayingThisPlaylist())
        return;
      if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
        intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows the new title and the pause button and resets progress before any
        // position arrives.
        case Preparing:
          if (Audio603827.this.audioService != null)
            Audio603827.this.setTrackTitle(Audio603827.this.audioService.getNowPlayingText());
          Audio603827.this.updatePlayPauseButtons(true);
          Audio603827.this.stopTitleBlink();
          if (Audio603827.this.seekBar != null)
            Audio603827.this.seekBar.setProgress(0);
          Audio603827.this.setCurrentTimeText("0:00");
          break;
        // Stopped resets progress and buttons and blanks the title unless it already shows
        // no_track.
        case Stopped:
          Audio603827.this.resetProgress();
          Audio603827.this.updatePlayPauseButtons(false);
          Audio603827.this.stopTitleBlink();
          if ((Audio603827.this.statusText != null) && (!Audio603827.this.statusText.equals(Audio603827.this.getString(R.string.no_track))))
            Audio603827.this.setTrackTitle("");
          break;
        case Playing:
          Audio603827.this.refreshPlaybackUi();
          Audio603827.this.updatePlayPauseButtons(true);
          Audio603827.this.stopTitleBlink();
          break;
        // Paused shows the play button and blinks the current time.
        case Paused:
          Audio603827.this.updatePlayPauseButtons(false);
          Audio603827.this.startBlink();
          break;
        default:
          break;
        }
        // Each state change redraws the list so row markers follow the service.
        RecyclerView.Adapter adapter = Audio603827.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio603827.this.seekBar != null)
        {
          // A missing position extra gives 0.
          int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
          Audio603827.this.seekBar.setProgress(position);
          Audio603827.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
        // While the service is stopped and the title is not no_track, new text is blanked; empty
        // or missing text shows no_track.
        if ((nowPlaying != null) && (nowPlaying.length() != 0))
        {
          if ((Audio603827.this.audioService != null) && (Audio603827.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio603827.this.statusText != null) && (!Audio603827.this.statusText.equals(Audio603827.this.getString(R.string.no_track))))
            nowPlaying = "";
        }
        else
        {
          nowPlaying = Audio603827.this.getString(R.string.no_track);
        }
        Audio603827.this.setTrackTitle(nowPlaying);
        return;
      }
      // ERROR puts its message into the title line when one is given.
      if ((!"com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action))
          && ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)))
      {
        String text = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
        if (text != null)
          Audio603827.this.setTrackTitle(text);
      }
    }
  }

  /**
   * Called by the track-info callbacks (Audio603827FileTrackInfoListener,
   * Audio603827FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
   * dropped so cancelling has nothing left to stop.
   */
  void resetTrackInfo()
  {
    this.trackInfoTask = null;
  }

  /**
   * The lookup's item is used up and a new dialog starts at the top.
   */
  void prepareTrackInfoDialog()
  {
    this.gettingTrackInfoItem = null;
    this.trackInfoScrollY = 0;
  }

  /**
   * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
   */
  void updateTrackLabels()
  {
    removeDialog(2);
  }
}
