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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio603827 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  private static boolean sEnabled = true;
  private static MivorioActivity.AccessPolicy adManager = new MivorioActivity.AccessPolicy();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioService audioService;
  private Playlist playlist;
  private String statusText;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * -1 means no sound request is pending; otherwise it holds code 1, 2 or 3.
   */
  private int pendingPermissionCode = -1;
  /**
   * -1 means no track is pending.
   */
  private int pendingTrackIndex = -1;
  private Toast toast = null;
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private int controlsBackgroundColor;
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareContextEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean playlistExpandable;
  private boolean retainingInstance;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Restored into the track info dialog after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem gettingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * The uri for which no Shoutcast status is fetched; isNotLastBadUrl compares against it.
   */
  volatile String lastBadHtml;
  boolean showingTrackInfo;

  private boolean blinkVisible = false;
  private final Handler mainHandler = new Handler();

  @Override
  protected void onUserLeaveHint() {
  }

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
      Audio603827.this.audioService = (AudioService) ((ServiceBinder) paramAnonymousIBinder).serviceReference.get();
      Audio603827.this.serviceBound = true;
      Audio603827.this.refreshPlaybackUi();
      if ((Audio603827.this.audioService != null) && (Audio603827.this.isPlayingThisPlaylist()) && (Audio603827.this.audioService.getState() == AudioService.PlaybackState.Paused))
        Audio603827.this.startBlink();
      // Playlist hand-off. If the service already holds a non-empty playlist that isSameAs this
      // one, the activity adopts the service's instance, so the list and the service share the
      // current index and state. If the service has none, or an empty one, this activity's
      // playlist is given to it. A different non-empty service playlist is left alone and nothing
      // is adopted.
      if ((Audio603827.this.playlist != null) && (Audio603827.this.audioService != null)) {
        Playlist localPlaylist = Audio603827.this.audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0)) {
          if (Audio603827.this.playlist.isSamePlaylist(localPlaylist)) {
            Audio603827.this.playlist = localPlaylist;
            Audio603827.this.audioService.retryCount = 0;
            Audio603827.this.audioService.setAutoResume(false);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) Audio603827.this.recyclerView.getAdapter();
            if (localPlaylistAdapter != null)
              localPlaylistAdapter.setPlaylist(localPlaylist);
          }
        } else {
          Audio603827.this.audioService.setPlaylist(Audio603827.this.playlist);
          Audio603827.this.audioService.retryCount = 0;
          Audio603827.this.audioService.setAutoResume(false);
        }
        // An explicit AutoPlayTrack from the launching intent takes precedence over
        // autoPlayPending, which starts track 0. Here playback starts without conditions.
        // updatePlaylistAdapter consumes the same requests when the playlist arrives after the
        // connection, but plays only when the service is stopped or paused on another playlist.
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
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      // Only the bound flag is cleared; audioService keeps its last reference.
      Audio603827.this.serviceBound = false;
    }
  };

  /**
   * Each tick flips the current time between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the
   * view's space, so the controls do not shift. Runs while paused.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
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
          visibility = 0;
        }
        else
        {
          view = Audio603827.this.currentTimeView;
          visibility = 4;
        }
        view.setVisibility(visibility);
        Audio603827.this.blinkVisible = !Audio603827.this.blinkVisible;
      }
    }
  });

  /**
   * Builds the share text for an item, always wrapped in listening_to. With a title, non-empty
   * artist, album and year follow in parentheses, comma separated: title "Song", artist "Ann",
   * year "1999" give "Song (Ann, 1999)", and album alone gives "Song (Album)". A linked item
   * appends a space and its uri. Without a title only the uri is used, and a null item yields
   * listening_to around an empty string.
   */
  private String buildNowPlayingText(AudioItem paramAudioItem)
  {
    String str1 = "";
    if (paramAudioItem != null)
    {
      String str2 = paramAudioItem.title;
      if ((str2 != null) && (str2.length() > 0))
      {
        String str3 = paramAudioItem.artist;
        String str4 = paramAudioItem.album;
        String str7 = paramAudioItem.year;
        boolean bool1 = (str3 != null) && (str3.length() > 0);
        boolean bool2 = (str4 != null) && (str4.length() > 0);
        boolean bool3 = (str7 != null) && (str7.length() > 0);
        if ((bool1) || (bool2) || (bool3))
        {
          String str8 = str2 + " (";
          if (bool1)
          {
            str8 = str8 + str3;
            if (bool2)
              str8 = str8 + ", " + str4;
            if (bool3)
              str8 = str8 + ", " + str7;
          }
          else if (!bool2)
          {
            if (bool3)
              str8 = str8 + str7;
          }
          else
          {
            str8 = str8 + str4;
            if (bool3)
              str8 = str8 + ", " + str7;
          }
          str2 = str8 + ")";
        }
        str1 = paramAudioItem.isRemote() ? (str2.length() > 0 ? str2 + " " : str2) + paramAudioItem.uri : str2;
      }
      else
      {
        String uri = paramAudioItem.uri;
        if ((uri != null) && (uri.length() > 0))
          str1 = paramAudioItem.uri;
      }
    }
    return getString(R.string.listening_to, str1);
  }

  /**
   * Refreshes the seek bar and time once a second while the service plays, rescheduling itself
   * through the seek bar. Once playback stops it stops rescheduling, and refreshPlaybackUi posts
   * it again. Position -1 shows 0:00.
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
          int i = Audio603827.this.audioService.getCurrentPosition();
          if (i != -1)
          {
            Audio603827.this.seekBar.setProgress(i);
            Audio603827.this.setCurrentTimeText(TimeFormatter.format(i));
          }
          else
          {
            Audio603827.this.seekBar.setProgress(i);
            Audio603827.this.setCurrentTimeText("0:00");
          }
          if (Audio603827.this.audioService.isPlaying())
            Audio603827.this.seekBar.postDelayed(Audio603827.this.progressUpdater, 1000L);
        }
      }
    }
  };
  int currentIndex = -1;
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
      Audio603827.this.cacheService = (AudioCacheService) ((ServiceBinder) paramAnonymousIBinder).serviceReference.get();
      Audio603827.this.cacheServiceBound = true;
      Audio603827.this.cacheService.selectFile("audio_cache.dat");
      Audio603827.this.cacheService.mergeCache("Audio603827_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      Audio603827.this.cacheServiceBound = false;
      // cacheService keeps its last reference; only the flag and pendingAction are cleared.
      Audio603827.this.pendingAction = null;
    }
  };
  private TrackInfoLoader pendingAction;
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;

  private boolean autoPlayPending;
  private int autoPlayTrack = -1;
  private int lastRotation = -1;

  /**
   * Scrolls to the row saved under listIndex, defaulting to the top. This store is separate from
   * getPrefs, which holds the shuffle and repeat modes.
   */
  private void restoreListPosition()
  {
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      int i = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(i);
    }
  }

  /**
   * Stores the first fully visible row, the player state and the current track in this activity's
   * own preferences. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully
   * visible, as with an empty list or a row taller than the view; 0 is stored then. commit()
   * writes synchronously on the calling thread.
   */
  private void saveListState()
  {
    if (this.layoutManager != null)
    {
      int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1)
        i = 0;
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", i);
          if (this.playlist != null)
          {
            localEditor.putString("playerState", this.playlist.playerState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }

  /**
   * The playlist travels through the static setLastPlaylist, not through the intent, so it must be
   * set before startService.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.action.SAVE", null, this, Audio603827_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603827_playlist.json");
    Audio603827_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }

  /**
   * paramLong is passed as MAX_AGE_MILLISECS. The result arrives as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long paramLong)
  {
    Intent localIntent = new Intent("com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.action.LOAD", null, this, Audio603827_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603827_playlist.json");
    localIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }

  // Fills the track info fields from the item and, when available, the Shoutcast server status.
  private void fillTrackInfo(AudioItem item, TrackInfo2 status)
  {
    String str;
    // The empty status is compared by reference, so only that exact object counts as no data.
    if ((status != null) && (status != TrackInfo2.empty()))
    {
      String separator = System.getProperty("line.separator");
      // Example: item title "Station" and song "Tune" give "Station", two line separators, then
      // "Tune". A blank song title leaves just "Station".
      this.trackInfoTitle = status.getSongTitle().length() > 0 ? item.title + separator + separator + status.getSongTitle() : item.title;
      str = new StringBuilder()
          .append(getString(status.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      str = "";
    }
    this.trackInfoShoutcast = str;
    // Tag fields are cleared so values from an earlier track do not show.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Can be reached from a task's listener. The dialog work is posted to mainHandler, which was
   * created with the activity on the main thread. Task and item are cleared first, so cancelling
   * dialog 3 and onSaveInstanceState no longer see a finished fetch.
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
          // removeDialog rather than dismiss, so dialog 3 is built anew the next time it is used.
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
   * Applies the mode to this activity's playlist and to the service's, then persists it under
   * PLAYLIST_MODE, which getShuffleMode reads first. A null or empty message shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist localPlaylist;
    if (this.audioService != null)
      localPlaylist = this.audioService.getPlaylist();
    else
      localPlaylist = null;
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramShuffleMode;
      // The service's list is reshuffled only when hasSameShuffle reports an order different from
      // this activity's list, or when there is no local list.
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !localPlaylist.hasSameOrder(this.playlist) : true))
        localPlaylist.shuffle();
    }
    updateShuffleIndicator(paramShuffleMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * From API 23, writing system settings needs the user's special grant. Earlier versions need no
   * runtime check.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * If the refresh item exists, the progress starts now. Otherwise startProgressWhenReady defers
   * it until onCreateOptionsMenu finds the item; the flag also survives recreation.
   */
  private void toggleRefreshAction() {
    boolean bool;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.g.b(this.refreshMenuItem);
      bool = false;
    }
    else
    {
      bool = true;
    }
    this.startProgressWhenReady = bool;
  }

  private void stopRefreshAction()
  {
    if (this.refreshMenuItem != null)
      android.support.v4.view.g.a(this.refreshMenuItem);
    this.startProgressWhenReady = false;
  }

  /**
   * Remembers which sound to set and for which track, then offers the system write-settings
   * screen. -1 is the positive button and -2 the negative. Any answer other than positive, and a
   * cancel, drop the pending request.
   */
  private void requestWriteSettingsPermission(int paramInt1, int paramInt2) {
    this.pendingPermissionCode = paramInt1;
    this.pendingTrackIndex = paramInt2;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        switch (paramAnonymousInt)
        {
        case -2:
          Audio603827.this.pendingPermissionCode = -1;
          Audio603827.this.pendingTrackIndex = -1;
          return;
        case -1:
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
          // Request code 50 is the one onActivityResult checks before continuing to the storage
          // step.
          Audio603827.this.startActivityForResult(localIntent, 50);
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
      public final void onCancel(DialogInterface paramAnonymousDialogInterface)
      {
        Audio603827.this.pendingPermissionCode = -1;
        Audio603827.this.pendingTrackIndex = -1;
      }
    });
  }

  private static boolean isExternalStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Second step of setting a sound, after write-settings access. Codes 1, 2 and 3 become sound
   * types 1, 2 and 4, the values getSoundTypeName accepts. The code doubles as the permission
   * request code, so onRequestPermissionsResult applies the same mapping. Pending values are
   * cleared here only when permission is already held; otherwise the result callback or the dialog
   * clears them.
   */
  private void requestStoragePermissionThenSet(int paramInt1, int paramInt2) {
    this.pendingPermissionCode = paramInt1;
    this.pendingTrackIndex = paramInt2;
    // 0 is PackageManager.PERMISSION_GRANTED.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // The rationale dialog appears only when the platform asks for one; otherwise the system
      // prompt opens directly.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
          {
            switch (paramAnonymousInt)
            {
            case -2:
              Audio603827.this.pendingPermissionCode = -1;
              Audio603827.this.pendingTrackIndex = -1;
              return;
            case -1:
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
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            Audio603827.this.pendingPermissionCode = -1;
            Audio603827.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      return;
    }
    switch (paramInt1)
    {
    case 1:
      setAsSound(paramInt2, 1);
      break;
    case 2:
      setAsSound(paramInt2, 2);
      break;
    case 3:
      setAsSound(paramInt2, 4);
      break;
    default:
      break;
    }
    this.pendingPermissionCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * paramInt1 is the track index and paramInt2 the sound type (1, 2 or 4). Checks run in this
   * order, and each failure shows a long toast and stops: external storage, playlist, valid item,
   * not a live stream, and a phone radio for ringtones.
   */
  private void setAsSound(int paramInt1, int paramInt2)
  {
    if (!isExternalStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(paramInt2)), 1).show();
      return;
    }
    if (this.playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
      return;
    }
    AudioItem localAudioItem;
    if (this.playlist.isValidIndex(paramInt1))
      localAudioItem = this.playlist.getItem(paramInt1);
    else
      localAudioItem = null;
    if (localAudioItem == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
      return;
    }
    if (localAudioItem.type.isLiveStream())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(paramInt2)), 1).show();
      return;
    }
    if ((!hasPhoneRadio()) && (paramInt2 == 1))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
      return;
    }
    Intent localIntent = new Intent(this, SetRingtoneService.class);
    localIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", localAudioItem);
    localIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    localIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", paramInt2);
    startService(localIntent);
  }

  /**
   * 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager counts as having a radio, so
   * the ringtone option stays.
   */
  private boolean hasPhoneRadio() {
    TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService("phone");
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
  }

  /**
   * A null url counts as bad.
   */
  private boolean isNotLastBadUrl(String url)
  {
    return (url != null) && (!url.equals(this.lastBadHtml));
  }

  /**
   * Called from CacheSyncTask's worker thread. Returns false when the cache service is not
   * connected or the name is empty.
   */
  private boolean isCachedFileOnDisk(String fileName)
  {
    return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.cacheService.getFilePath(fileName)).exists());
  }

  /**
   * The item id is the track index and the group id is the action, as set in
   * onCreateItemContextMenu. Id -1 and unknown groups go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int j = paramMenuItem.getItemId();
    if (j == -1)
      return super.onContextItemSelected(paramMenuItem);
    int k = paramMenuItem.getGroupId();
    // The item is stored before showDialog(3) because onPrepareDialog for dialog 3 reads it to
    // start the fetch.
    if (k == 6)
    {
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(j);
        if (localAudioItem != null)
        {
          this.gettingTrackInfoItem = localAudioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (k)
    {
    case 1:
      // Sound actions first need write-settings access, then storage permission. The track index
      // stays pending across both system screens.
      if (this.ringtoneEnabled)
      {
        if (canWriteSettings())
          requestStoragePermissionThenSet(1, j);
        else
          requestWriteSettingsPermission(1, j);
      }
      break;
    case 2:
      if (this.notificationSoundEnabled)
      {
        if (canWriteSettings())
          requestStoragePermissionThenSet(2, j);
        else
          requestWriteSettingsPermission(2, j);
      }
      break;
    case 3:
      if (this.alarmSoundEnabled)
      {
        if (canWriteSettings())
          requestStoragePermissionThenSet(3, j);
        else
          requestWriteSettingsPermission(3, j);
      }
      break;
    case 4:
      if (this.shareContextEnabled)
      {
        Intent localIntent = null;
        if (this.playlist != null)
        {
          AudioItem localAudioItem = this.playlist.getItem(j);
          if (localAudioItem != null)
          {
            String str1 = buildNowPlayingText(localAudioItem);
            String str2 = str1.length() == 0 ? getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentIndex)) : str1;
            localIntent = new Intent("android.intent.action.SEND");
            localIntent.setType("text/plain");
            localIntent.putExtra("android.intent.extra.TEXT", str2);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        if (localIntent != null)
          startActivity(localIntent);
      }
      break;
    case 11:
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(j);
        if ((localAudioItem != null) && (localAudioItem.isCacheable()) && (!localAudioItem.type.isLiveStream()))
        {
          // Each PendingIntent gets a fresh request code from IdGenerator. With flags 0, an equal
          // intent under the same code would reuse an existing PendingIntent and keep its old
          // extras, such as another track index.
          int requestCode = IdGenerator.next();
          Playlist localPlaylist = this.playlist;
          String title = localAudioItem.title;
          Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", j);
          playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
          if (localPlaylist != null)
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", localPlaylist.id);
          playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio603827_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty()))
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
          Intent loadIntent = Audio603827_PlaylistManager.createLoadIntent(this, "Audio603827_playlist.json");
          // The playlist-load intent travels inside the play intent as its own PendingIntent, also
          // with a fresh request code.
          playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (localPendingIntent != null)
          {
            // A connected cache service is called directly. Otherwise the same download, with
            // autoplay, is requested through an intent to AudioCacheService.
            if (this.cacheService != null)
            {
              this.cacheService.download(localAudioItem.uri, false, true, localPendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", localAudioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", localPendingIntent);
              startService(downloadIntent);
            }
            getEventPrefix();
            getString(R.string.Audio603827_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603827");
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
          }
        }
      }
      break;
    // Download only, with AUTOPLAY false.
    case 12:
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(j);
        if ((localAudioItem != null) && (localAudioItem.isCacheable()) && (!localAudioItem.type.isLiveStream()))
        {
          if (this.cacheService == null)
          {
            Intent localIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            localIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", localAudioItem.uri);
            localIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
            startService(localIntent);
          }
          else
          {
            this.cacheService.startDownload(localAudioItem.uri);
          }
        }
      }
      break;
    case 13:
      // Cancelling needs a connected cache service; without one this choice does nothing.
      if ((this.playlist != null) && (this.cacheService != null))
      {
        AudioItem localAudioItem = this.playlist.getItem(j);
        if (localAudioItem != null)
          this.cacheService.cancelDownload(localAudioItem.uri);
      }
      break;
    case 14:
    case 15:
      playTrack(j);
      getEventPrefix();
      getString(R.string.Audio603827_activity_title);
      Analytics.logEvent("Audio", "Play", "Audio603827");
      break;
    case 16:
      // Pause and stop apply only when the service is on this playlist and the chosen row is its
      // current track.
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(j)))
      {
        this.audioService.retryCount = 0;
        this.audioService.setAutoResume(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17:
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(j)))
      {
        this.audioService.retryCount = 0;
        this.audioService.setAutoResume(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    // Restart from 0. For the playing track the player is rewound and its saved position cleared.
    // For any other track only the saved position is cleared, which needs the cache service. The
    // list is redrawn only if something changed.
    case 18:
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean changed = false;
        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(j)))
        {
          this.audioService.retryCount = 0;
          this.audioService.setAutoResume(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null)
            this.cacheService.setPosition(this.playlist.getUri(j), 0);
          changed = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setPosition(this.playlist.getUri(j), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null)
            localAdapter.notifyDataSetChanged();
        }
      }
      break;
    case 19:
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(j);
        if (localAudioItem != null)
        {
          if (this.cacheService == null)
          {
            Intent localIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            localIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", localAudioItem.uri);
            startService(localIntent);
          }
          else
          {
            this.cacheService.deleteFile(localAudioItem.uri);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(paramMenuItem);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio603827_activity_title);
    ViewStub localViewStub = (ViewStub) findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated controls keep the id of their own root view.
      localViewStub.setInflatedId(-1);
      if (localViewStub.inflate() == null)
        localViewStub.setVisibility(8);
    }
    if (this.playButton == null)
      this.playButton = ((ImageButton) findViewById(R.id.play));
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton) findViewById(R.id.pause));
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton localImageButton1 = (ImageButton) findViewById(R.id.prev);
    if (localImageButton1 != null)
      localImageButton1.setOnClickListener(this);
    ImageButton localImageButton2 = (ImageButton) findViewById(R.id.next);
    if (localImageButton2 != null)
      localImageButton2.setOnClickListener(this);
    ImageButton localImageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (localImageButton3 != null)
      localImageButton3.setOnClickListener(this);
    ImageButton localImageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
    if (localImageButton4 != null)
      localImageButton4.setOnClickListener(this);
    this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
    // recyclerView is used unchecked from here on, so the layout must contain R.id.recycler.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // True when the track info dialog was showing, or a fetch was in progress, when the activity
    // was recreated.
    boolean trackInfoPending;
    if (paramBundle != null)
    {
      trackInfoPending = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.gettingTrackInfoItem = ((AudioItem) paramBundle.getParcelable("GettingTrackInfo"));
      if (this.gettingTrackInfoItem != null)
        trackInfoPending = true;
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent localIntent = getIntent();
    if (localIntent != null && paramBundle == null)
    {
      // -1 means no track was requested.
      this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = false;
    // A load already in progress is not restarted. The activity waits for the manager's broadcast
    // instead.
    if (!Audio603827_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio603827_track_types, R.array.Audio603827_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // Reloads with a maximum age of 86400000 ms (24 × 60 × 60 × 1000, one day). While track
        // info is pending, 0 is passed instead.
        loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      }
      else
      {
        // Non-expandable lists are built at once from the resource arrays. The same name is used
        // in expandPlaylist.
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.name = "Audio603827/playlist_17";
        Playlist.PlaylistExpander localPlaylistExpander2 = localPlaylistExpander.addTracks(this, R.array.Audio603827_track_files, R.array.Audio603827_track_titles, R.array.Audio603827_track_descriptions, R.array.Audio603827_track_types);
        localPlaylistExpander2.source = Playlist.PlaylistSource.AUTOMATIC;
        localPlaylistExpander2.shuffleMode = getShuffleMode();
        localPlaylistExpander2.repeatMode = getRepeatMode();
        localPlaylistExpander2.ownerClass = getClass().getName();
        this.playlist = localPlaylistExpander2.build();
        updatePlaylistAdapter();
      }
    }
    else
    {
      // On a fresh start during a load, expandability is worked out again. After recreation it
      // came from the saved bundle.
      if (paramBundle == null)
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio603827_track_types, R.array.Audio603827_track_files);
      // Restores the refresh progress for an expansion that is still running.
      if (Audio603827_PlaylistManager.isExpanding(this))
        toggleRefreshAction();
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
    setVolumeControlStream(3);
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display localDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null)
      this.lastRotation = localDisplay.getRotation();
    // -1 takes the text colour from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * -1 in either argument means keep: the background keeps its colour and the text colour comes
   * from the theme. As an ARGB int, -1 is opaque white, so white cannot be passed through this
   * method.
   */
  @Override
  protected final void applyColors(int paramInt1, int paramInt2)
  {
    if (paramInt1 != -1)
    {
      this.controlsBackgroundColor = paramInt1;
      LinearLayout localLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (localLinearLayout != null)
        localLinearLayout.setBackgroundColor(this.controlsBackgroundColor);
    }
    applyThemeColors(paramInt2);
  }

  /**
   * The primary colour tints play, pause, prev, next and the time and title texts. Shuffle and
   * repeat use the secondary colour, which the theme derives from the primary and which equals the
   * primary when the theme attribute is missing. With -1 and no theme attribute, primaryColor
   * keeps its previous value.
   */
  private void applyThemeColors(int paramInt)
  {
    if (paramInt == -1)
    {
      int k = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (k != 0)
      {
        paramInt = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, k));
        this.primaryColor = paramInt;
      }
    }
    else
    {
      this.primaryColor = paramInt;
    }
    this.secondaryColor = this.primaryColor;
    int m = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (m != 0)
      this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, m), this.primaryColor);
    ImageView localImageView1 = (ImageView) findViewById(R.id.play);
    if (localImageView1 != null)
      localImageView1.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView2 = (ImageView) findViewById(R.id.pause);
    if (localImageView2 != null)
      localImageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    TextView localTextView1 = (TextView) findViewById(R.id.track_title);
    if (localTextView1 != null)
      localTextView1.setTextColor(this.primaryColor);
    TextView localTextView2 = (TextView) findViewById(R.id.time_current);
    if (localTextView2 != null)
      localTextView2.setTextColor(this.primaryColor);
    ImageView localImageView3 = (ImageView) findViewById(R.id.prev);
    if (localImageView3 != null)
      localImageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView4 = (ImageView) findViewById(R.id.next);
    if (localImageView4 != null)
      localImageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
    if (localImageView5 != null)
      localImageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    ImageView localImageView6 = (ImageView) findViewById(R.id.indicator_repeat);
    if (localImageView6 != null)
      localImageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    TextView localTextView3 = (TextView) findViewById(R.id.time_total);
    if (localTextView3 != null)
      localTextView3.setTextColor(this.primaryColor);
  }

  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Dialog 2 shows the track info; dialog 3 is the indeterminate progress shown while it is
   * fetched.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
      // scroll offset.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.c.a_2(this).a().a(this.trackInfoView).a(new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          // Both closing paths clear showingTrackInfo, so the dialog is not restored after
          // recreation.
          Audio603827.this.showingTrackInfo = false;
        }
      }).a(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Audio603827.this.showingTrackInfo = false;
        }
      }).b();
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
          // Cancelling the progress stops the fetch and removes dialog 3, so it is built anew next
          // time.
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable playlists. A progress deferred by
    // toggleRefreshAction starts now that the item is known.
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
    return super.createOptionsMenu(localMenuInflater, menu);
  }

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

  /**
   * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem localMenuItem1 = menu.findItem(R.id.shuffle_mode);
    if (localMenuItem1 != null)
    {
      SubMenu localSubMenu1 = localMenuItem1.getSubMenu();
      if (localSubMenu1 != null)
      {
        MenuItem localMenuItem2 = localSubMenu1.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (localMenuItem2 != null)
          localMenuItem2.setChecked(true);
      }
    }
    MenuItem localMenuItem3 = menu.findItem(R.id.repeat_mode);
    if (localMenuItem3 != null)
    {
      SubMenu localSubMenu2 = localMenuItem3.getSubMenu();
      if (localSubMenu2 != null)
      {
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        int i = R.id.repeat_mode_off;
        switch (localRepeatMode)
        {
        case ONE_TRACK:
          i = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          i = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem localMenuItem4 = localSubMenu2.findItem(i);
        if (localMenuItem4 != null)
          localMenuItem4.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean bool;
    switch (paramMenuItem.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, 1).show();
      bool = true;
      break;
    case R.id.refresh:
      saveListState();
      expandPlaylist();
      getEventPrefix();
      getString(R.string.Audio603827_activity_title);
      Analytics.logEvent("Audio", "Refresh", "Audio603827");
      bool = true;
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        bool = true;
        break;
      }
      bool = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        bool = true;
        break;
      }
      bool = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        bool = true;
        break;
      }
      bool = false;
      break;
    // Prefers the service's now-playing text while it is prepared, ignoring the no_track
    // placeholder, and appends the item's link. Otherwise it describes this playlist's current
    // item. If everything is empty, a label for currentIndex is used.
    case R.id.share:
      String str3 = "";
      if ((this.audioService != null) && (this.audioService.isPrepared()))
      {
        String str4 = this.audioService.getNowPlayingText();
        if ((str4 != null) && (str4.length() > 0) && (!str4.equals(getString(R.string.no_track))))
          str3 = getString(R.string.listening_to, str4);
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.isRemote()))
        {
          if (str3.length() > 0)
            str3 = str3 + " ";
          str3 = str3 + localAudioItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        str3 = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      String str5 = str3.length() == 0 ? getString(R.string.listening_to, TrackLabels.getLabel(this, this.currentIndex)) : str3;
      Intent localIntent1 = new Intent("android.intent.action.SEND");
      localIntent1.setType("text/plain");
      localIntent1.putExtra("android.intent.extra.TEXT", str5);
      startActivity(localIntent1);
      bool = true;
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      bool = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      bool = false;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      bool = true;
      break;
    default:
      bool = false;
      break;
    }
    return bool || super.onOptionsItemSelected(paramMenuItem);
  }

  @Override
  public final void onItemClick(int paramInt)
  {
    // Negative positions, such as RecyclerView's -1 NO_POSITION, are ignored.
    if (paramInt < 0)
      return;
    playTrack(paramInt);
    getEventPrefix();
    getString(R.string.Audio603827_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio603827");
  }

  /**
   * Group ids here must match the cases in onContextItemSelected: 6 track info, 1 ringtone, 2
   * notification, 3 alarm, 4 share. The item id carries the track index. An invalid index gives no
   * entries.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt)))
    {
      AudioItem localAudioItem = this.playlist.getItem(paramInt);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone is offered only on devices with a phone radio.
      if ((this.ringtoneEnabled) && (hasPhoneRadio()))
        paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationSoundEnabled)
        paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmSoundEnabled)
        paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareContextEnabled)
        paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * The current index is set even when nothing can start. Playback starts only if the adapter has
   * an item at that index and the service is connected; the service then receives this playlist
   * before the play intent.
   */
  private void playTrack(int paramInt) {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(paramInt);
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    if (((localPlaylistAdapter != null ? (AudioItem) localPlaylistAdapter.getItem(paramInt) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.retryCount = 0;
      this.audioService.setAutoResume(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", paramInt);
      startService(localIntent);
      // Clearing the cached title view makes refreshPlaybackUi rewrite the title from the
      // service's now-playing text. That method overwrites the title only when this view is null,
      // the status is null or the title still shows no_track.
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        // If not yet bound, the play intent also binds, and onServiceConnected then refreshes the
        // controls. 1 is Context.BIND_AUTO_CREATE.
        bindService(localIntent, this.audioConnection, 1);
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
    return adManager.isAllowed(this, "none");
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * statusText is kept even without a view, so onSaveInstanceState and refreshPlaybackUi see the
   * latest title.
   */
  private void setTrackTitle(String paramString) {
    this.statusText = paramString;
    if (this.trackTitleView == null)
      this.trackTitleView = ((TextView) findViewById(R.id.track_title));
    if (this.trackTitleView != null)
      this.trackTitleView.setText(paramString);
  }

  private void setCurrentTimeText(String paramString) {
    if (this.currentTimeView == null)
      this.currentTimeView = ((TextView) findViewById(R.id.time_current));
    if (this.currentTimeView != null)
      this.currentTimeView.setText(paramString);
  }

  private void setTotalTimeText(String paramString) {
    if (this.totalTimeView == null)
      this.totalTimeView = ((TextView) findViewById(R.id.time_total));
    if (this.totalTimeView != null)
      this.totalTimeView.setText(paramString);
  }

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
        // When the receiver calls this, this.playlist has already been replaced by newPlaylist. So
        // this test skips reconciliation when the service already holds the new object.
        if (!currentPlaylist.matches((Object) this.playlist))
        {
          // A service on an unrelated playlist keeps it, because the method returns before
          // setPlaylist.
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
          // An index of -1, or one outside the new list, is not applied; the new list keeps its
          // own current index.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new list takes the service's playback state, which saveListState later persists as
        // playerState.
        newPlaylist.playerState = this.audioService.getState();
      }
      // Also reached when the service had no playlist; it then receives the new one directly.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.retryCount = 0;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Return from the write-settings screen. With access granted, the flow continues to the
    // storage step for the remembered sound and track; otherwise the request is dropped.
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
  protected void onRestoreInstanceState(Bundle paramBundle) {
    super.onRestoreInstanceState(paramBundle);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    saveListState();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each section below is shown (0, VISIBLE) only when its text is non-empty, and is otherwise
      // removed from the layout (8, GONE). A track without album or year therefore shows no empty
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
            artistHeading.setVisibility(0);
          if (artistLine != null)
            artistLine.setVisibility(0);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(0);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(8);
          if (artistLine != null)
            artistLine.setVisibility(8);
          if (artistText != null)
            artistText.setVisibility(8);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(0);
          if (albumLine != null)
            albumLine.setVisibility(0);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(0);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(8);
          if (albumLine != null)
            albumLine.setVisibility(8);
          if (albumText != null)
            albumText.setVisibility(8);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(0);
          if (yearLine != null)
            yearLine.setVisibility(0);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(0);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(8);
          if (yearLine != null)
            yearLine.setVisibility(8);
          if (yearText != null)
            yearText.setVisibility(8);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(0);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(0);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(8);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(8);
          if (shoutcastText != null)
            shoutcastText.setVisibility(8);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(0);
          if (descriptionLine != null)
            descriptionLine.setVisibility(0);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(0);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Posted because the ScrollView is not laid out yet; a scrollTo before layout would
              // be clamped to 0.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio603827.this.trackInfoScrollY);
                }
              });
            }
            // Returns right after the description, the last section.
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(8);
          if (descriptionLine != null)
            descriptionLine.setVisibility(8);
          if (descriptionText != null)
            descriptionText.setVisibility(8);
        }
        return;
      }
    }
    else if (id == 3)
    {
      // Starts the fetch for the item picked from the context menu. Every path ends by removing
      // dialog 3 and showing dialog 2, either from a listener or from a posted runnable.
      final AudioItem item = this.gettingTrackInfoItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          // A live stream is queried for Shoutcast status unless its uri equals lastBadHtml. For
          // that uri the dialog opens at once with the item's own fields, through the empty
          // status.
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
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(tagListener);
          this.trackInfoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Assets are opened relative to the playlist folder when one is set. Example: folder
            // "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty folder opens "a.mp3".
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            this.trackInfoTask = null;
            this.gettingTrackInfoItem = null;
            // Posted so the dialog swap runs after the current onPrepareDialog for dialog 3 has
            // returned.
            if (this.mainHandler != null)
            {
              this.mainHandler.post(new Audio603827FallbackTrackInfoRunnable(this, item));
            }
            return;
          }
        }
        FileInfoTask remoteTask = new FileInfoTask(tagListener);
        this.trackInfoTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      // With no item to look up, the progress dialog is removed once it has been shown.
      if (this.mainHandler != null)
      {
        this.mainHandler.post(new Audio603827TrackInfoFailureToast(this));
      }
    }
  }

  /**
   * Request codes 1, 2 and 3 map to sound types 1, 2 and 4, as in requestStoragePermissionThenSet.
   * An empty grantResults, as when the request is interrupted, counts as denied. The pending
   * request is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsSound(this.pendingTrackIndex, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsSound(this.pendingTrackIndex, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsSound(this.pendingTrackIndex, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingPermissionCode = -1;
    this.pendingTrackIndex = -1;
  }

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
        Intent localIntent3 = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // Plays this playlist's current track, or track 0 when there is no playlist.
        localIntent3.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        localIntent3.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
        startService(localIntent3);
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
      // With the service on this playlist, the service moves to the previous track. Otherwise only
      // the local cursor moves and nothing plays; next behaves the same way.
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter localAdapter2 = this.recyclerView.getAdapter();
        if (localAdapter2 != null)
          localAdapter2.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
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
        RecyclerView.Adapter localAdapter1 = this.recyclerView.getAdapter();
        if (localAdapter1 != null)
          localAdapter1.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, 1).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // The button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
      Playlist.RepeatMode localRepeatMode = getRepeatMode();
      switch (localRepeatMode)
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
   * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. A
   * seed playlist carrying name, modes and activity is set through setLastPlaylist before
   * startService. The progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING error.
   */
  private void expandPlaylist() {
    Intent localIntent = new Intent("com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio603827_PlaylistManager.class);
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.name = "Audio603827/playlist_17";
    localPlaylistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getShuffleMode();
    localPlaylistExpander.repeatMode = getRepeatMode();
    localPlaylistExpander.ownerClass = getClass().getName();
    Audio603827_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());
    localIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603827_track_files);
    localIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603827_track_titles);
    localIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603827_track_descriptions);
    localIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603827_track_types);
    localIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603827_playlist.json");
    localIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    toggleRefreshAction();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // For expandable lists, an EXPANDED status triggers a fresh expansion, and SAVED triggers a
    // reload that accepts a file up to 24 hours old.
    if (this.playlistExpandable)
    {
      AdLoader.reset();
      PlaylistStatus localPlaylistStatus = Audio603827_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (localPlaylistStatus == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // serviceBinding prevents a second bind while one is in progress. onStop resets both flags
    // after unbinding.
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      // The START intent is used only to bind. 1 is Context.BIND_AUTO_CREATE.
      Intent localIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.audioConnection, 1);
    }
    if (!this.cacheServiceBound)
    {
      bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
    }
    // Each receiver is registered once per start and removed in onStop; the null checks prevent
    // double registration.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter1 = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
      localIntentFilter1.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter1.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
      localIntentFilter1.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
      localIntentFilter1.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
      localIntentFilter1.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter1);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter localIntentFilter2 = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
      localIntentFilter2.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
      localIntentFilter2.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, localIntentFilter2);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter localIntentFilter3 = new IntentFilter("com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter3.addAction("com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter3.addAction("com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter3.addAction("com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter3.addAction("com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.ERROR");
      localIntentFilter3.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, localIntentFilter3);
    }
    refreshPlaybackUi();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // An expandable playlist is saved on every stop unless a save is already running.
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
    // Cached views are dropped so they are looked up again after the next start.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAction();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Leaves the time visible in case the blinker stopped on its hidden phase.
   */
  private void stopTitleBlink() {
    if ((this.blinker != null) && (this.currentTimeView != null))
    {
      this.blinker.stop();
      this.currentTimeView.setVisibility(0);
    }
  }

  /**
   * Brings the controls in line with the service. When the service is on this playlist, the seek
   * bar is enabled and, once the track is prepared, ranged to the duration and set to the current
   * position. Otherwise everything resets to 0:00 and the no_track title.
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
          // The title is overwritten only when it is unset or shows the no_track placeholder, so a
          // status or error message stays.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
            setTrackTitle(this.audioService.getNowPlayingText());
          int i = this.audioService.getCurrentPosition();
          String str1;
          if (i != -1)
          {
            this.seekBar.setProgress(i);
            str1 = TimeFormatter.format(i);
          }
          else
          {
            this.seekBar.setProgress(0);
            str1 = "0:00";
          }
          setCurrentTimeText(str1);
          int j = this.audioService.getDuration();
          setTotalTimeText(j != -1 ? TimeFormatter.format(j) : "0:00");
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean paramAnonymousBoolean)
          {
            // Only drags by the user seek; progress set in code arrives with fromUser false.
            if ((paramAnonymousBoolean) && (Audio603827.this.audioService != null))
            {
              if (Audio603827.this.isPlayingThisPlaylist())
                Audio603827.this.audioService.seekTo(paramAnonymousInt);
              Audio603827.this.setCurrentTimeText(TimeFormatter.format(paramAnonymousInt));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar)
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
      RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
      if (localAdapter != null)
        localAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Exactly one of play and pause is visible (0 VISIBLE, 8 GONE). Pause shows only while this
   * playlist is playing.
   */
  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    boolean playing = (paramBoolean) && (isPlayingThisPlaylist());
    if (this.playButton == null)
      this.playButton = ((ImageButton) findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (playing)
        this.playButton.setVisibility(8);
      else
        this.playButton.setVisibility(0);
    }
    if (this.pauseButton == null)
      this.pauseButton = ((ImageButton) findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (playing)
      {
        this.pauseButton.setVisibility(0);
        return;
      }
      this.pauseButton.setVisibility(8);
    }
  }

  /**
   * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
   * it. Null or empty text shows nothing.
   */
  private void showToast(String paramString)
  {
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", 0);
      if (this.toast != null)
      {
        this.toast.setText(paramString);
        this.toast.show();
      }
    }
  }

  /**
   * Keys must match those read in onCreate, including the spelling of LastBad7Html.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    if (this.gettingTrackInfoItem != null)
      paramBundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is saved only while the dialog is up; otherwise onCreate restores 0.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View localView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        this.trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    paramBundle.putString("StatusText", this.statusText);
  }

  /**
   * Creates the adapter on first use and otherwise swaps its playlist, then restores the list
   * position.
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
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null)
        localPlaylistAdapter.setPlaylist(this.playlist);
    }
    restoreListPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean bool1 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Auto-play never interrupts: it starts only when the service is stopped, or paused on
        // another playlist. autoPlayTrack is consumed even when nothing plays.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool1)))
          playTrack(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayPending)
          return;
        boolean bool2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!bool2)))
          playTrack(0);
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * App-wide store for the shuffle and repeat modes, separate from getPreferences, which keeps the
   * list position per activity.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", 0);
  }

  /**
   * valueOf throws IllegalArgumentException if the stored name matches no constant, for instance
   * after a constant is renamed. A missing value reads as OFF.
   */
  private Playlist.RepeatMode loadSavedRepeatMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    return localSharedPreferences != null ? Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode loadSavedShuffleMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    return localSharedPreferences != null ? Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * getSharedPreferences does not return null, so the saved mode or its default decides. The
   * playlist and the service are consulted only if the preferences were null.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode localShuffleMode = loadSavedShuffleMode();
    if (localShuffleMode == null)
    {
      if (this.playlist != null)
        localShuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        localShuffleMode = this.audioService.getShuffleMode();
      else
        localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode localRepeatMode = loadSavedRepeatMode();
    if (localRepeatMode == null)
    {
      if (this.playlist != null)
        localRepeatMode = this.playlist.repeatMode;
      else if (this.audioService != null)
        localRepeatMode = this.audioService.getRepeatMode();
      else
        localRepeatMode = Playlist.RepeatMode.OFF;
    }
    return localRepeatMode;
  }

  /**
   * The check behind most controls; false without a service or a playlist.
   */
  private boolean isPlayingThisPlaylist() {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Active shuffle is drawn in the primary colour and sequential in the secondary one.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode paramShuffleMode)
  {
    ImageButton localImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      int i;
      switch (paramShuffleMode)
      {
      case SEQUENTIAL:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        i = this.secondaryColor;
        break;
      case SHUFFLE:
        i = this.primaryColor;
        break;
      default:
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageButton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS end in the primary colour,
   * OFF in the secondary.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode paramRepeatMode) {
    ImageView localImageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (localImageView != null)
    {
      int i;
      switch (paramRepeatMode)
      {
      case OFF:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        i = this.secondaryColor;
        break;
      case ONE_TRACK:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        i = this.primaryColor;
        break;
      case ALL_TRACKS:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        i = this.primaryColor;
        break;
      default:
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageView.setColorFilter(i, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applied to the service and the playlist, then persisted under REPEAT_MODE for getRepeatMode. A
   * null or empty message shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString) {
    if (this.audioService != null)
      this.audioService.setRepeatMode(paramRepeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = paramRepeatMode;
    updateRepeatIndicator(paramRepeatMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  /**
   * One listener handles both buttons and tells them apart by which: -1 positive, -2 negative.
   */
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener) {
    new android.support.v7.app.c.a_2(this).b(paramString).a(paramOnClickListener).b(paramOnClickListener).a(paramOnCancelListener).b().show();
  }

  /**
   * Yields "audio_event".
   */
  private static String getEventPrefix() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * 1 is ringtone, 2 notification sound and 4 alarm sound; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int paramInt) {
    int i;
    if (paramInt != 4)
    {
      switch (paramInt)
      {
      case 1:
        i = R.string.ringtone;
        break;
      case 2:
        i = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(paramInt)));
      }
    }
    else
    {
      i = R.string.alarm_sound;
    }
    return getString(i);
  }

  // Reconciles the cache state of every playlist item with the files on disk and the player state.
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * This must be assigned before execute(). doInBackground reads the activity's playlist and
     * both services from a worker thread.
     */
    Audio603827 activity;

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      Playlist localPlaylist = this.activity.playlist;
      boolean bool1 = false;
      if ((localPlaylist != null) && (this.activity.cacheService != null))
      {
        // Storage and download availability are sampled once per run, not once per item.
        boolean bool2 = CacheSettings.isCacheEnabled();
        boolean bool3 = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          boolean bool5 = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When the service is on another playlist, an empty item stands in for the current one.
          // No entry then matches, and every PLAYING or STREAMING mark is reset.
          AudioItem localAudioItem = bool5 ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int i1 = this.activity.playlist.size();
          bool1 = false;
          // The loop stops early once the task is cancelled, as onStop does. Changes already made
          // stay, but onPostExecute does not run after a cancel, so the list is not redrawn for
          // them.
          for (int i2 = 0; (i2 < i1) && (!isCancelled()); i2++)
          {
            AudioItem localAudioItem4 = this.activity.playlist.getItem(i2);
            if (localAudioItem4 != null)
            {
              String str2 = localAudioItem4.uri;
              boolean bool4 = localAudioItem4.isSameAs(localAudioItem);
              if (this.activity.cacheService.isTracked(str2))
              {
                CacheItem localCacheItem = this.activity.cacheService.getCacheItem(str2);
                // A stored entry loses its stored mark when its file is gone or storage is
                // unavailable.
                if (localCacheItem.downloaded)
                {
                  if (!((bool2) && (this.activity.isCachedFileOnDisk(localCacheItem.fileName))))
                  {
                    this.activity.cacheService.setDownloaded(str2, false);
                    bool1 = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((bool2) && (this.activity.isCachedFileOnDisk(localCacheItem.fileName)))
                    this.activity.cacheService.setDownloaded(str2, true);
                  else
                    this.activity.cacheService.setStatus(str2, CacheItem.CacheState.NONE);
                  bool1 = true;
                }
                CacheItem.CacheState localStatus = localCacheItem.state;
                // Queued downloads resume only while downloading is allowed, and never for live
                // streams or items that cannot be cached.
                if ((bool3) && (localStatus == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem4.isCacheable()) && (!localAudioItem4.type.isLiveStream()))
                    this.activity.cacheService.startDownload(localAudioItem4.uri);
                }
                else if (((localStatus == CacheItem.CacheState.PLAYING) || (localStatus == CacheItem.CacheState.STREAMING)) && ((!bool5) || (!bool4)))
                {
                  this.activity.cacheService.setStatus(str2, CacheItem.CacheState.STOPPED);
                  bool1 = true;
                }
              }
              // The service's current item gets its live status: STREAMING or PLAYING while
              // playing, PAUSED while paused. In any other state it is left unchanged.
              if ((bool5) && (bool4))
              {
                AudioCacheService localAudioCacheService;
                CacheItem.CacheState localStatus2;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    localAudioCacheService = this.activity.cacheService;
                    localStatus2 = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    localAudioCacheService = this.activity.cacheService;
                    localStatus2 = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused())
                    continue;
                  localAudioCacheService = this.activity.cacheService;
                  localStatus2 = CacheItem.CacheState.PAUSED;
                }
                localAudioCacheService.setStatus(str2, localStatus2);
                bool1 = true;
              }
            }
          }
        }
        else
        {
          // Without a bound audio service only the on-disk reconciliation runs, and play states
          // are not touched.
          int size = this.activity.playlist.size();
          bool1 = false;
          for (int j = 0; (j < size) && (!isCancelled()); j++)
          {
            AudioItem localAudioItem2 = this.activity.playlist.getItem(j);
            if (localAudioItem2 != null)
            {
              String str2 = localAudioItem2.uri;
              if (this.activity.cacheService.isTracked(str2))
              {
                CacheItem localCacheItem = this.activity.cacheService.getCacheItem(str2);
                if (localCacheItem.downloaded)
                {
                  if ((bool2) && (this.activity.isCachedFileOnDisk(localCacheItem.fileName)))
                    continue;
                  this.activity.cacheService.setDownloaded(str2, false);
                }
                else
                {
                  if (localCacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if ((bool2) && (this.activity.isCachedFileOnDisk(localCacheItem.fileName)))
                    this.activity.cacheService.setDownloaded(str2, true);
                  else
                    this.activity.cacheService.setStatus(str2, CacheItem.CacheState.NONE);
                }
                bool1 = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService localAudioCacheService6 = this.activity.cacheService;
      }
      // True when any entry changed, so onPostExecute redraws the list.
      return bool1;
    }

    @Override
    protected final void onPostExecute(Object paramObject)
    {
      Boolean localBoolean = (Boolean) paramObject;
      // Skipped after cancellation or when nothing changed.
      if ((!isCancelled()) && (localBoolean) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      if (!"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(str))
        "com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(str);
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str = paramIntent.getAction();
      boolean loaded = "com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str);
      boolean attach = true;
      if (loaded)
      {
        // This is decided before this.playlist is replaced. The loaded list is attached only when
        // the service exists and either has no playlist or holds the one this activity was
        // showing.
        if ((Audio603827.this.audioService == null) || ((Audio603827.this.audioService.getPlaylist() != null) && (!Audio603827.this.audioService.getPlaylist().isSamePlaylist(Audio603827.this.playlist))))
          attach = false;
        // Shuffle and repeat come from the saved preferences and override whatever the loaded
        // playlist carried.
        Playlist.RepeatMode localRepeatMode = Audio603827.this.getRepeatMode();
        Playlist.ShuffleMode localShuffleMode = Audio603827.this.getShuffleMode();
        // The manager hands its result over through getLastPlaylist, not through the intent. A
        // null result leaves the current playlist in place.
        Playlist localPlaylist = Audio603827_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          Audio603827.this.playlist = localPlaylist;
          Audio603827.this.playlist.repeatMode = localRepeatMode;
          Audio603827.this.playlist.shuffleMode = localShuffleMode;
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
          if ((Audio603827.this.audioService != null) && (Audio603827.this.isPlayingThisPlaylist()) && (Audio603827.this.audioService.getState() == AudioService.PlaybackState.Paused))
            Audio603827.this.startBlink();
        }
        return;
      }
      if ("com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str))
      {
        // Nothing usable was loaded, so the list is rebuilt from the resource arrays instead.
        Audio603827.this.expandPlaylist();
        return;
      }
      if ("com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str))
      {
        if ((Audio603827.this.audioService == null) || ((Audio603827.this.audioService.getPlaylist() != null) && (!Audio603827.this.audioService.getPlaylist().isSamePlaylist(Audio603827.this.playlist))))
          attach = false;
        Playlist.RepeatMode localRepeatMode = Audio603827.this.getRepeatMode();
        Playlist.ShuffleMode localShuffleMode = Audio603827.this.getShuffleMode();
        Playlist localPlaylist = Audio603827_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          Audio603827.this.playlist = localPlaylist;
          Audio603827.this.playlist.repeatMode = localRepeatMode;
          Audio603827.this.playlist.shuffleMode = localShuffleMode;
          Audio603827.this.syncServicePlaylist(Audio603827.this.playlist);
          Audio603827.this.updatePlaylistAdapter();
          Audio603827.this.updateModeIndicators();
          // No savePlaylist here, because expandPlaylist asks the manager to save after expanding.
          if (attach)
          {
            Audio603827.this.audioService.setPlaylist(Audio603827.this.playlist);
            Audio603827.this.audioService.retryCount = 0;
          }
        }
        // The refresh progress stops on expansion whether or not a playlist came back.
        Audio603827.this.stopRefreshAction();
        return;
      }
      // Only ERROR is acted on; PLAYLIST_SAVED changes nothing here. PlaylistStatus.valueOf throws
      // IllegalArgumentException for a status string that names no constant.
      if ((!"com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str))
          && ("com.mivorio.dev528355.app507036.Audio603827.PlaylistManager.broadcast.ERROR".equals(str)))
      {
        String str2 = paramIntent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
        if (str2 != null)
        {
          PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(str2);
          switch (localPlaylistStatus)
          {
          // Only a failed expansion ends the refresh progress; other errors leave it running.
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
    public void onReceive(Context paramContext, Intent paramIntent)
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      // Broadcasts are ignored unless the service is on this activity's playlist, so the controls
      // never show another playlist's playback.
      if (!Audio603827.this.isPlayingThisPlaylist())
        return;
      if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(str1))
      {
        String str2 = paramIntent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
        paramIntent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
        // The STATE extra must be present and name a PlaybackState constant. valueOf throws
        // NullPointerException when it is missing and IllegalArgumentException for an unknown
        // name.
        switch (AudioService.PlaybackState.valueOf(str2))
        {
        // Preparing is shown like playing: the pause button is visible, blinking stops and the
        // position resets to 0:00.
        case Preparing:
          if (Audio603827.this.audioService != null)
            Audio603827.this.setTrackTitle(Audio603827.this.audioService.getNowPlayingText());
          Audio603827.this.updatePlayPauseButtons(true);
          Audio603827.this.stopTitleBlink();
          if (Audio603827.this.seekBar != null)
            Audio603827.this.seekBar.setProgress(0);
          Audio603827.this.setCurrentTimeText("0:00");
          break;
        case Stopped:
          Audio603827.this.resetProgress();
          Audio603827.this.updatePlayPauseButtons(false);
          Audio603827.this.stopTitleBlink();
          // A stopped track blanks the title, but the no_track placeholder is left as it is.
          if ((Audio603827.this.statusText != null) && (!Audio603827.this.statusText.equals(Audio603827.this.getString(R.string.no_track))))
            Audio603827.this.setTrackTitle("");
          break;
        case Playing:
          Audio603827.this.refreshPlaybackUi();
          Audio603827.this.updatePlayPauseButtons(true);
          Audio603827.this.stopTitleBlink();
          break;
        case Paused:
          Audio603827.this.updatePlayPauseButtons(false);
          Audio603827.this.startBlink();
          break;
        default:
          break;
        }
        // Every state change redraws the list, so the rows follow the service.
        RecyclerView.Adapter localAdapter = Audio603827.this.recyclerView.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
        return;
      }
      if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(str1))
      {
        if (Audio603827.this.seekBar != null)
        {
          // A missing position extra reads as 0.
          int j = paramIntent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
          Audio603827.this.seekBar.setProgress(j);
          Audio603827.this.setCurrentTimeText(TimeFormatter.format(j));
        }
        return;
      }
      if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1))
      {
        String str4 = paramIntent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
        // Empty or missing text shows the no_track placeholder. Non-empty text that arrives while
        // the service is stopped blanks the title instead, unless the title already shows the
        // placeholder.
        if ((str4 != null) && (str4.length() != 0))
        {
          if ((Audio603827.this.audioService != null) && (Audio603827.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio603827.this.statusText != null) && (!Audio603827.this.statusText.equals(Audio603827.this.getString(R.string.no_track))))
            str4 = "";
        }
        else
        {
          str4 = Audio603827.this.getString(R.string.no_track);
        }
        Audio603827.this.setTrackTitle(str4);
        return;
      }
      // TRACK_CHANGED needs no handling here. An ERROR's message, when present, replaces the
      // title.
      if ((!"com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(str1))
          && ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(str1)))
      {
        String str2 = paramIntent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
        if (str2 != null)
          Audio603827.this.setTrackTitle(str2);
      }
    }
  }

  /**
   * Called by the track-info callbacks ($17, $18) once the lookup has ended: the finished task is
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
