package com.mivorio.dev528355.app507036;

import android.Manifest;
import android.app.AlarmManager;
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

import com.mivorio.dev528355.app507036.Playlist.RepeatMode;
import com.mivorio.dev528355.app507036.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu callback, so taps on the list arrive at onItemClick and onCreateItemContextMenu and
 * the chosen menu entry at onContextItemSelected.
 */
public class Audio603808 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private SeekBar seekBar;
   /**
    * Starts at -1 and is passed to TrackLabels.getLabel to build share text when no description of
    * a track could be produced.
    */
   int selectedIndex = -1;

   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   /**
    * Remembers which sound type was asked for, as a context menu group id of 1, 2 or 3, while
    * permission dialogs or the system settings screen are open; -1 means nothing is pending, and
    * every finishing path resets it together with pendingTrackIndex.
    */
   private int pendingPermissionType = -1;
   /**
    * Playlist index of the track to turn into a sound once permission arrives; onActivityResult
    * continues only when both this and pendingPermissionType are not -1.
    */
   private int pendingTrackIndex = -1;

   /**
    * Background lookup that feeds the track-info dialog; kept so the progress dialog's cancel and
    * onDestroy can cancel it, and cleared once a result is shown.
    */
   TrackInfoTask infoTask;
   /**
    * Item whose info is being looked up; saved in the instance state so a recreated activity can
    * show the lookup again, and read by onPrepareDialog to pick the kind of lookup.
    */
   AudioItem pendingItem;
   /**
    * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills its
    * fields and onSaveInstanceState reads its scroll position.
    */
   private View trackInfoView;
   /**
    * True from the moment the info dialog is shown until its OK button or cancel clears it; saved
    * across recreation, and it also makes onCreate pass a zero maximum age to the playlist load.
    */
   boolean showingTrackInfo;

   /**
    * Turns local broadcasts from the audio service into seek bar, time, title and button updates;
    * registered in onStart and unregistered in onStop.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Every action is dropped unless the service is playing this activity's playlist, so
         // playback started from another playlist leaves these controls untouched.
         if (isPlayingCurrent() == false) {
            return;
         }

         if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
            intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            // Enum valueOf throws IllegalArgumentException when STATE holds a name that is not a
            // PlaybackState constant and NullPointerException when the extra is missing.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

            switch (state) {
               // While a track prepares, the title is read from the service, the pause button is
               // shown at once and the position display restarts at zero.
               case Preparing:
                  if (audioService != null) {
                     String title = audioService.getNowPlayingText();
                     setTrackTitle(title);
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTime("0:00");
                  break;
               // updatePlaybackUi reads duration and position and starts the one-second progress
               // polling, which it only does when the service reports it is playing.
               case Playing:
                  updatePlaybackUi();

                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;

               // A paused player makes the current time blink; the Playing, Preparing and Stopped
               // cases end the blink through stopBlinking.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinkRunnable != null) {
                     blinkRunnable.start();
                  }
                  break;

               case Stopped:
                  // Stopping clears the title unless it shows the no-track placeholder; for
                  // example the title of a song becomes blank, while the placeholder text stays.
                  resetProgressDisplay();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                     setTrackTitle("");
                  }
                  break;

               default:
                  break;
            }


            // Rows are redrawn after every state change so the list can mark which track is
            // playing, paused or stopped.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }

         }
         else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // The position extra defaults to 0 when absent, which moves the seek bar to the
               // start.
               int seekPosition = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTime(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // An empty or missing text falls back to the no-track placeholder. A non-empty text
            // arriving while the service is stopped is replaced by a blank title unless the screen
            // already shows the placeholder: with a stopped service and a song title showing, the
            // new text becomes empty; with the placeholder showing, the new text is displayed.
            String nowPlayingText = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            }
            else {
               if (audioService != null) {
                  if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                     if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        nowPlayingText = "";
                     }
                  }
               }
            }

            setTrackTitle(nowPlayingText);
         }
         else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
            // Only a present message replaces the title; a missing one leaves the previous title
            // visible.
            String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }

   }
   private AudioServiceReceiver audioReceiver;

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Ringtone results need no UI update here.
      }
   }
   private SetRingtoneReceiver ringtoneReceiver;

   /**
    * Handles the load, expand and error results of requests sent to Audio603808_PlaylistManager;
    * the playlist itself is picked up from the manager's static current-playlist slot rather than
    * from the intent.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev528355.app507036.Audio603808.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced, so it asks whether the service was
            // on the old playlist; a service with no playlist counts as a match, so it takes the
            // loaded one.
            boolean sameTrack = false;
            if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
               sameTrack = true;
            }

            // Read before the swap so the loaded playlist takes the shuffle and repeat modes
            // currently in effect, not the ones it was stored with.
            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();

            // A null result leaves the current playlist, list and service untouched.
            Playlist loadedPlaylist = Audio603808_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // The service's playlist is brought in line first, so the auto-play checks inside
               // refreshList compare the new playlist with the service's updated one.
               syncServicePlaylist(playlist);
               refreshList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // Writing the list back registers it again as the manager's current playlist and
               // sends it to be stored under the same file name used for loading.
               savePlaylist();

               // sameTrack can only be true when audioService is not null, so this call cannot
               // reach a null service.
               if (sameTrack) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }

               updatePlaybackUi();

               // A paused track on this playlist starts the blinking current time again after the
               // UI refresh.
               if (audioService != null && isPlayingCurrent()) {
                  AudioService.PlaybackState state = audioService.getState();
                  if (state == AudioService.PlaybackState.Paused) {
                     if (blinkRunnable != null) {
                        blinkRunnable.start();
                     }
                  }
               }
            }

         }
         else if ("com.mivorio.dev528355.app507036.Audio603808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Either playlist not loaded, or more than the configured maximum age
            expandPlaylist();
         }
         else if ("com.mivorio.dev528355.app507036.Audio603808.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Handles the answer to expandPlaylist, which a PLAYLIST_NOT_LOADED result triggers;
            // the same swap as for a loaded playlist runs, without a save because the expand
            // request already set SAVE_AFTER_EXPANDING, and the refresh animation ends whether or
            // not a playlist arrived.
            boolean sameTrack = false;
            if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) sameTrack = true;

            RepeatMode repeatMode = getRepeatMode();
            ShuffleMode shuffleMode = getShuffleMode();

            Playlist loadedPlaylist = Audio603808_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (sameTrack) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
            }
            stopRefreshAnimation();
         }
         else if ("com.mivorio.dev528355.app507036.Audio603808.PlaylistManager.broadcast.ERROR".equals(action)) {
            // STATUS carries the name of a PlaylistStatus constant; only ERROR_EXPANDING changes
            // the screen, by ending the refresh animation that expandPlaylist started.
            String status = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
            if (status != null) {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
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
   private PlaylistManagerReceiver playlistReceiver;

   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Playlist shown by the list; it may be a different object from the service's playlist, so code
    * compares the two with isSamePlaylist rather than by reference.
    */
   private Playlist playlist;
   /**
    * True when Playlist.isExpandable reports the resource arrays as expandable; such playlists go
    * through the manager, and the flag decides whether onStop saves and onRestart reloads. It
    * survives recreation through the instance state.
    */
   private boolean expandable;
   /**
    * Refresh action of the options menu, kept only when needRefresh left it in the menu; null
    * means the refresh animation cannot be shown yet.
    */
   private MenuItem refreshItem;
   protected RecyclerView recyclerView;

   private PlayerType playerType = PlayerType.STREAM;

   private Toast toast = null;

   /**
    * Requests playing track 0 once both the playlist and the service are ready; cleared after one
    * attempt by refreshList or the service connection.
    */
   private boolean autoPlayPending;
   /**
    * Records that the refresh animation was asked for before the menu existed, so
    * onCreateOptionsMenu can start it; saved across recreation.
    */
   private boolean progressWhenReady;
   /**
    * Whether the options menu keeps the refresh item; set true when the manager loads the
    * playlist, or, while the manager is busy, when the resources are expandable.
    */
   private boolean needRefresh;

   /**
    * serviceBound turns true in onServiceConnected; bindRequested stops onStart from issuing a
    * second bindService while one is pending. onStop clears both after unbinding.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   private AudioService audioService;

   /**
    * Set when the cache service connects and cleared on disconnect or in onStop; onStart binds
    * again only while it is false.
    */
   private boolean cacheBound;
   private AudioCacheService cacheService;

   /**
    * Display rotation read in onCreate; -1 until then.
    */
   private int rotation = -1;
   /**
    * True between onRetainCustomNonConfigurationInstance and the next onPause.
    */
   private boolean retainingInstance;

   private ServiceConnection cacheConnection = new ServiceConnection() {

      // The binder exposes the service through ServiceBinder.serviceReference; audio_cache.dat is
      // selected before mergeCache is given this activity's own cache file name.
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         ServiceBinder binder = (ServiceBinder)service;
         cacheService = (AudioCacheService)binder.serviceReference.get();
         cacheBound = true;
         cacheService.selectFile("audio_cache.dat");
         cacheService.mergeCache("Audio603808_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // cacheBinding is dropped together with the flag, so nothing refers to the lost
         // connection.
         cacheBound = false;
         cacheBinding = null;
      }
   };

   private TrackInfoLoader cacheBinding;

   /**
    * BIND_AUTO_CREATE creates the service when it is not running, so binding alone is enough to
    * start it.
    */
   private static final int BIND_FLAGS = Context.BIND_AUTO_CREATE;

   /**
    * Connection for AudioService: once bound, it refreshes the controls, reconciles the service's
    * playlist with this activity's one and runs any pending auto-play.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) binder.serviceReference.get();
         serviceBound = true;

         // Until this point audioService could be null, so the controls may have been showing the
         // no-track placeholders.
         updatePlaybackUi();

         if (audioService != null && isPlayingCurrent()) {
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused) {
               if (blinkRunnable != null) {
                  blinkRunnable.start();
               }
            }
         }

         if (playlist != null && audioService != null) {
            Playlist loadedPlaylist = audioService.getPlaylist();
            // An empty service gets this activity's playlist with auto-resume off. When the
            // service already holds the same playlist, its object is adopted here and given to the
            // adapter, so the current index and state shown match what is playing.
            if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               audioService.setAutoResume(false);
            }
            else if (playlist.isSamePlaylist(loadedPlaylist)) {
               playlist = loadedPlaylist;

               audioService.retryCount = 0;
               audioService.setAutoResume(false);

               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(loadedPlaylist);
               }
            }

            // autoPlayTrack, taken from the AutoPlayTrack extra of a fresh launch, wins over
            // autoPlayPending; both are consumed so a reconnect does not start playback again.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }

         // Icons are redrawn with the current modes after the playlist reconciliation above.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };

   private CacheSyncTask cacheTask;
   /**
    * Created with the activity on the main thread, so runnables posted to it run on the UI thread,
    * which showTrackInfo and the dialog code need.
    */
   private final Handler handler = new Handler();

   /**
    * Each tick flips the current time view between visible and invisible; Paused starts the timer
    * and stopBlinking ends it with the view visible.
    */
   private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
      @Override
      public void run() {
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
   private boolean titleBlinkVisible = false;

   /**
    * Polls the service about once a second while it plays: each run copies the position to the
    * seek bar and label and reposts itself only if isPlaying is still true, so polling ends by
    * itself after a pause or stop.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public void run() {
         if (audioService == null) {
            return;
         }

         if (seekBar == null) {
            return;
         }

         int seekPosition = audioService.getCurrentPosition();
         // A position of -1 means the service has none to report, so the label reads 0:00.
         if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
         }
         else {
            seekBar.setProgress(seekPosition);
            setCurrentTime("0:00");
         }

         boolean bPlaying = audioService.isPlaying();
         if (bPlaying) {
            seekBar.postDelayed(progressRunnable, 1000);
         }
      }
   };

   /**
    * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady
    * stays true and onCreateOptionsMenu starts the animation once the item is found.
    */
   private void startRefreshAnimation() {
      if (refreshItem != null) {
         MenuItemCompat.expandActionView(refreshItem);
      }
      progressWhenReady = (refreshItem == null);
   }

   /**
    * Collapses the action view and clears progressWhenReady, so a later menu build does not
    * restart the animation.
    */
   private void stopRefreshAnimation() {
      if (refreshItem != null) {
         MenuItemCompat.collapseActionView(refreshItem);
      }
      progressWhenReady = false;
   }

   /**
    * Redraws the transport area from the service. The seek bar is looked up again on each call
    * because onStop drops the reference. When the service is missing or plays another playlist
    * every control falls back to placeholders; otherwise duration, position and title come from
    * the service once it is prepared.
    */
   private void updatePlaybackUi() {

      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar == null) {
         return;
      }

      if (audioService == null || isPlayingCurrent() == false) {
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTime("0:00");
         setTotalTime("0:00");
         setTrackTitle(getString(R.string.no_track));
         stopBlinking();
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }

         return;
      }
      else {
         seekBar.setEnabled(true);
      }

      // Duration and position are only read after preparation; before that the bar stays at zero
      // with its old maximum.
      if (audioService.isPrepared()) {
         seekBar.setMax(audioService.getDuration());

         // The service's title replaces the shown one only when the title view has not been cached
         // yet, which playTrack forces, or when the screen shows nothing or the placeholder; an
         // error text set by the receiver is kept otherwise.
         if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            String title = audioService.getNowPlayingText();
            setTrackTitle(title);
         }

         String timeString;
         int seekPosition = audioService.getCurrentPosition();
         if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            timeString = TimeFormatter.format(seekPosition);
         }
         else {
            seekBar.setProgress(0);
            timeString = "0:00";
         }
         setCurrentTime(timeString);

         timeString = "0:00";
         int duration = audioService.getDuration();
         // An unknown duration of -1 shows as 0:00, like an unknown position.
         if (duration != -1) {
            timeString = TimeFormatter.format(duration);
         }
         setTotalTime(timeString);

         // Starts the one-second polling in progressRunnable only when playback is running.
         if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
         }

      }
      else {
         seekBar.setProgress(0);
      }

      // Installed on each refresh; only drags by the user seek, and only when this playlist is the
      // one playing, while the time label follows the thumb in every user drag.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser == false || audioService == null) {
               return;
            }
            if (isPlayingCurrent()) {
               audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
         }
      });

      updatePlayPauseButtons(audioService.isPlaying());
   }

   /**
    * The playlist is stored in the manager's static slot before the SAVE intent starts the
    * service, so the manager is handed this exact list together with the file name
    * Audio603808_playlist.json.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603808.PlaylistManager.action.SAVE", null, this, Audio603808_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603808_playlist.json");
      Audio603808_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Ending the timer can leave the view in its invisible phase, so visibility is reset after
    * stopping.
    */
   private void stopBlinking() {
      if (blinkRunnable != null && currentTimeView != null) {
         blinkRunnable.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * The seek bar is looked up again when onStop dropped it, so a Stopped broadcast after a
    * restart still clears the bar.
    */
   private void resetProgressDisplay() {
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   /**
    * Texts shown by the track-info dialog; showTrackInfo and the lookup callbacks fill them,
    * onPrepareDialog reads them, and onSaveInstanceState keeps them so the dialog can be rebuilt
    * after recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Vertical scroll of the dialog's text, reset to 0 for each new result and restored after
    * recreation.
    */
   int trackInfoScrollY;

   /**
    * Builds the share text for one track. A titled item gives the title and, in brackets,
    * whichever of album, artist and year are non-empty, then the URI for remote items; an untitled
    * item gives its URI. For a local item with title Song, no album, artist Band and year 1999 the
    * result is Song (Band, 1999). The string is always passed through the listening_to format,
    * also for a null item.
    */
   private String describeTrack(AudioItem item) {
      String s = "";

      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            s = title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean isStream = item.isRemote();

            boolean bHasAlbum = (album != null && album.length() > 0);
            boolean bHasArtist = (artist != null && artist.length() > 0);
            boolean bHasYear = (year != null && year.length() > 0);
            if (bHasAlbum || bHasArtist || bHasYear) {
               s += " (";
               if (bHasAlbum) {
                  s += album;
                  if (bHasArtist) {
                     s += ", "+artist;
                  }
                  if (bHasYear) {
                     s += ", "+year;
                  }
               }
               else if (bHasArtist) {
                  s += artist;
                  if (bHasYear) {
                     s += ", "+year;
                  }
               }
               else if (bHasYear) {
                  s += year;
               }
               s += ")";
            }

            if (isStream) {
               if (s.length() > 0) {
                  s += " ";
               }
               s += item.uri;
            }
         }
         else {
            // Without a title only the URI is used, with no bracket part; an empty URI leaves the
            // string empty.
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               s = item.uri;
            }
         }
      } // item is not null

      s = getString(R.string.listening_to, s);

      return s;
   }

   /**
    * A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE
    * loses the ringtone option.
    */
   private boolean hasTelephony() {
      TelephonyManager tmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      boolean bHasTelephony = (tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
      return bHasTelephony;
   }

   /**
    * True only when the service is bound and its playlist is the same playlist as this activity's;
    * most UI updates and the prev and next buttons depend on it.
    */
   private boolean isPlayingCurrent() {
      if (audioService == null || playlist == null) return false;

      boolean bCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
      return bCurrent;
   }

   /**
    * Lowercases the activity type and appends a suffix, giving audio_event.
    */
   private static String analyticsEventName() {
      return "Audio"
            .toLowerCase()
            + "_event";
   }

   /**
    * Asks the playlist manager to read Audio603808_playlist.json with the given maximum age; the
    * receiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers, and onCreate passes one
    * day for a fresh screen or 0 while track info is being shown.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603808.PlaylistManager.action.LOAD", null, this, Audio603808_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603808_playlist.json");
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(intent);
   }

   /**
    * URI compared by isNewHtml; declared volatile and restored from the instance state under
    * LastBad7Html.
    */
   volatile String lastBadHtml;

   /**
    * Builds an empty playlist shell with the name, modes and owner class, publishes it as the
    * manager's current playlist, and asks the manager to fill it from the four resource arrays;
    * the receiver ends the refresh animation on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603808.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Audio603808_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.name = "Audio603808/playlist_8";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClass = getClass().getName();

      Playlist expandedPlaylist = builder.build();
      Audio603808_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603808_track_files);
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603808_track_titles);
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603808_track_descriptions);
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603808_track_types);
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603808_playlist.json");
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      startRefreshAnimation();
   }

   /**
    * Shows the current playlist, creating the adapter on first use and only swapping its playlist
    * later, then restores the saved scroll position. Auto-play runs only with both a playlist and
    * a service, and only when the service is stopped or paused on another playlist: a service
    * paused on this same playlist keeps its state, yet autoPlayTrack is still reset to -1.
    */
   private void refreshList() {
      if (recyclerView == null) return;

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, Audio603808.this, playlist, R.layout.audio_list_row_audio603808));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      restoreListPosition();

      if (playlist == null || audioService == null) return;

      if (autoPlayTrack >= 0) {
         boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
         if (audioService.isStopped() || (audioService.isPaused() && sameTrack == false)) {
            playTrack(autoPlayTrack);
         }
         autoPlayTrack = -1;
      }
      else {
         // Without a pending request for track 0 there is nothing to do, and autoPlayPending keeps
         // its false value.
         if (autoPlayPending == false) return;
         boolean sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
         if (audioService.isStopped() || (audioService.isPaused() && sameTrack == false)) {
            playTrack(0);
         }
      }
      autoPlayPending = false; // Don't need to try again
   }

   /**
    * Named preferences holding the shuffle and repeat modes; restoreListPosition and
    * saveListPosition use getPreferences instead, the per-activity file.
    */
   private SharedPreferences getAudioPreferences() {
      return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity",
            Context.MODE_PRIVATE);
   }

   /**
    * Scrolls to the saved top row, starting at row 0 when none was saved.
    */
   private void restoreListPosition() {
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
         int index = settings.getInt("listIndex", 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
   }

   /**
    * Saves the first fully visible row, using 0 when no row is fully visible (-1), together with
    * the playlist's player state and current index; commit writes synchronously before onPause
    * returns.
    */
   private void saveListPosition() {
      if (layoutManager == null) return;

      int topCompleteIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      int index = topCompleteIndex;
      if (index == -1) index = 0;

      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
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
    * The stored preference wins. loadShuffleMode supplies SEQUENTIAL when nothing is stored, so
    * the playlist, service and default fallbacks below apply only when no preferences object comes
    * back.
    */
   private ShuffleMode getShuffleMode() {
      ShuffleMode shuffleMode = loadShuffleMode();
      if (shuffleMode != null) return shuffleMode;

      if (playlist != null) {
         shuffleMode = playlist.shuffleMode;
      }
      else {
         if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         }
         else {
            shuffleMode = ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Same order as getShuffleMode: stored preference, whose default is OFF, then playlist, then
    * service, then OFF.
    */
   private RepeatMode getRepeatMode() {
      RepeatMode repeatMode = loadRepeatMode();
      if (repeatMode != null) return repeatMode;

      if (playlist != null) {
         repeatMode = playlist.repeatMode;
      }
      else {
         if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         }
         else {
            repeatMode = RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * valueOf throws IllegalArgumentException if the stored name no longer matches a ShuffleMode
    * constant.
    */
   private ShuffleMode loadShuffleMode() {
      ShuffleMode shuffleMode = null;
      SharedPreferences settings = getAudioPreferences();
      if (settings != null) {
         shuffleMode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
      }
      return shuffleMode;
   }

   private RepeatMode loadRepeatMode() {
      RepeatMode repeatMode = null;
      SharedPreferences settings = getAudioPreferences();
      if (settings != null) {
         repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
      }
      return repeatMode;
   }

   /**
    * Moves the playlist's current index, then looks the item up through the adapter and returns
    * when there is no adapter or it gives no item. With a service present it hands over the
    * playlist, sends the play intent with the index and binds with that same intent if not bound
    * yet; before the service exists nothing plays, which is why auto-play waits for
    * onServiceConnected.
    */
   private void playTrack(int index) {

      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem ai = (adapter != null) ? adapter.getItem(index) : null;
      if (ai == null) return;

      if (audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.retryCount = 0;
         audioService.setAutoResume(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
         startService(intent);

         // Dropping the cached view makes the next updatePlaybackUi take the title from the
         // service.
         trackTitleView = null;
         if (serviceBound == false) {
            bindRequested = true;
            bindService(intent, audioConnection, BIND_FLAGS);
         }
         else {
            updatePlaybackUi();
         }

      }
   }

   /**
    * Brings the audio service's playlist in line with a newly loaded playlist,
    * keeping the service's current track when both playlists match.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Nothing happens without a service or a new playlist.
      if (audioService == null || newPlaylist == null) return;

      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
         Playlist.sync();
         // When the service's playlist does not match the current field, the new playlist must
         // still be the same playlist as the service's one, or the method returns and the service
         // keeps its own list. For a match the service's index is carried over: with index 3 in
         // the service and the playing item at 5 in the new list, areSame fails, indexOf gives 5
         // and the new list's current index becomes 5.
         if (servicePlaylist.matches(playlist) == false) {
            if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
               return;
            }
            int index = servicePlaylist.getCurrentIndex();
            // When the service's stored index does not point, in the new playlist, at the item actually playing, that
            // item is looked up in the new playlist, first as an item and then by URI. A missing
            // item gives -1.
            if (index == -1 || AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()) == false) {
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
            // An index of -1 fails isValidIndex, so the new playlist keeps whatever current index
            // it had.
            if (newPlaylist.isValidIndex(index)) {
               newPlaylist.setCurrentIndex(index);
            }
         }
         // The new playlist takes the service's playback state whenever the service already had a
         // playlist and the method did not return early.
         newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
   }

   /**
    * Last title text set, kept even when the view is missing; several checks compare it with the
    * no-track placeholder and it is saved in the instance state.
    */
   private String statusText;
   /**
    * Finds the title view lazily, because playTrack and onStop set the cached reference to null.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   private void setCurrentTime(String time) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   private void setTotalTime(String time) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }

   /**
    * Shows a lookup result. The task and item are dropped at once so cancelling finds nothing to
    * stop, and the dialog work is posted to the main-thread handler, where the progress dialog is
    * removed before the info dialog is shown.
    */
   void showTrackInfo(AudioItem item, TrackInfo2 result) {
      infoTask = null;
      pendingItem = null;
      final AudioItem theItem = item;
      final TrackInfo2 theResult = result;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               String s;
               // TrackInfo2.empty() is compared by identity and acts as the "no metadata" marker.
               // It gives a title-only dialog with no listener section.
               if (theResult != null && theResult != TrackInfo2.empty()) {
                  String nl = System.getProperty("line.separator");

                  // A song title from the metadata goes after the item title, separated by a blank
                  // line.
                  if (theResult.getSongTitle().length() > 0) {
                     trackInfoTitle = theItem.title
                           + nl + nl
                           + theResult.getSongTitle();
                  }
                  else {
                     trackInfoTitle = theItem.title;
                  }

                  // A non-zero status picks the online text, zero the offline one; the listener
                  // counts, peak, maximum and bitrate follow, one per line.
                  if (theResult.status != 0) {
                     s = getString(R.string.metadata_status_online) + nl;
                  }
                  else {
                     s = getString(R.string.metadata_status_offline) + nl;
                  }
                  s = s
                        + getString(
                        R.string.metadata_current_listeners,
                        theResult.currentListeners,
                        theResult.uniqueListeners)
                        + nl
                        + getString(
                        R.string.metadata_peak_listeners,
                        theResult.peakListeners)
                        + nl
                        + getString(
                        R.string.metadata_max_listeners,
                        theResult.maxListeners)
                        + nl
                        + getString(
                        R.string.metadata_bitrate,
                        theResult.bitrate);
               }
               else {
                  trackInfoTitle = theItem.title;
                  s = "";
               }
               trackInfoShoutcast = s;

               // Artist, album and year are blanked for this result, so onPrepareDialog hides
               // their sections while the description comes from the item.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = theItem.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewHtml(theItem.uri);
            }
         });
      }
   }

   /**
    * False for a null URI or the URI stored in lastBadHtml, which makes onPrepareDialog show an
    * empty result for that stream instead of starting a lookup.
    */
   private boolean isNewHtml(String uri) {

      if (uri == null || uri.equals(lastBadHtml)) {
         return false;
      }
      return true;
   }

   /**
    * SHUFFLE only changes the tint to the accent colour and keeps the current drawable; SEQUENTIAL
    * and any other value reset the drawable and use the inactive colour.
    */
   private void updateShuffleIcon(ShuffleMode shuffleMode) {
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton == null) return;

      switch (shuffleMode) {
         case SEQUENTIAL:
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
      }
   }

   /**
    * Changes the local playlist and the service's playlist. The local list is reshuffled on
    * SHUFFLE; the service's list is shuffled only when it does not already have the local list's
    * order. The mode is then persisted, and a toast appears only for a non-empty message, as the
    * options menu passes null.
    */
   private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist svcPlaylist = null;
      if (audioService != null) svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null) {
         svcPlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (playlist == null || svcPlaylist.hasSameOrder(playlist) == false) {
               svcPlaylist.shuffle();
            }
         }
      }

      updateShuffleIcon(shuffleMode);

      SharedPreferences settings = getAudioPreferences();
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * ONE_TRACK shows the repeat-one drawable in the accent colour, ALL_TRACKS the plain repeat
    * drawable in the accent colour, OFF and any other value the plain drawable in the inactive
    * colour.
    */
   private void updateRepeatIcon(RepeatMode repeatMode) {
      ImageView repeatCtl = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatCtl != null) {
         switch (repeatMode) {
            case OFF:
               repeatCtl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatCtl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatCtl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatCtl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatCtl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatCtl.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatCtl.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatCtl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatCtl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * The service gets the mode through its setter, unlike shuffle where the service's playlist is
    * changed directly; then the local playlist, the icon and the preference follow.
    */
   private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIcon(repeatMode);
      SharedPreferences settings = getAudioPreferences();
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (toastMessage != null && toastMessage.length() > 0) {
         showToast(toastMessage);
      }
   }

   /**
    * Step one of the sound-setting chain when settings write access is missing: after the user
    * agrees, the system screen for this package opens with request code 50, and onActivityResult
    * continues with requestStoragePermission. Declining, dismissing or cancelling clears the
    * pending values.
    */
   private void requestWriteSettingsPermission(int type, int position) {
      pendingPermissionType = type;
      pendingTrackIndex = position;

      showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                     default:
                        // Dismissed
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionType = -1;
                  pendingTrackIndex = -1;
               }
            });
   }

   /**
    * Step two of the chain. Without storage permission the user either sees an explanation first
    * or gets the system request at once; the request code is the pending type, so 1, 2 or 3 arrive
    * in onRequestPermissionsResult under the matching CONTEXT_MENU constants. With permission
    * already granted the sound is set immediately and the pending values are cleared.
    */
   private void requestStoragePermission(int type, int position) {
      pendingPermissionType = type;
      pendingTrackIndex = position;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(
                  getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Audio603808.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                              pendingPermissionType = -1;
                              pendingTrackIndex = -1;
                              break;
                           default:
                              // Dismissed
                              pendingPermissionType = -1;
                              pendingTrackIndex = -1;
                              break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                     }
                  });
            return;
         }
         else {
            ActivityCompat.requestPermissions(Audio603808.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingPermissionType);
            return;
         }
      }
      // Permission was already granted
      switch (type) {
         // The literal cases match CONTEXT_MENU_RINGTONE, CONTEXT_MENU_NOTIFICATION and
         // CONTEXT_MENU_ALARM; for example type 3 sets the track as an alarm sound.
         case 1:
            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
   }

   /**
    * An empty result array, as when the request is interrupted, sets nothing. The pending values
    * are cleared after every code, including those passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults) {
      switch (requestCode) {
         case CONTEXT_MENU_RINGTONE:
         {
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
         }
         break;

         case CONTEXT_MENU_NOTIFICATION:
         {
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
         }
         break;

         case CONTEXT_MENU_ALARM:
         {
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
         }
         break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Before Android M there is no separate write-settings permission, so the answer is true.
    */
   private boolean canWriteSettings() {
      boolean bHasPermission = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         bHasPermission = (Settings.System.canWrite(this));
      }
      return bHasPermission;
   }

   /**
    * One of play and pause is shown and the other gone; pause appears only when playing and the
    * service plays this playlist, so playback of another playlist shows play here.
    */
   private void updatePlayPauseButtons(boolean bPlaying) {
      boolean showPause = bPlaying && isPlayingCurrent();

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

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Both start at the same value; applyThemeColors replaces accentColor when it is given one or
    * can read the toolbar theme, and inactiveColor on every call.
    */
   private int accentColor = -536870913;
   private int inactiveColor = -536870913;
   private int musicControlsColor;

   private static boolean enabled = true;
   /**
    * Shared access policy consulted by checkAccess.
    */
   private static MivorioActivity.AccessPolicy adGate = new MivorioActivity.AccessPolicy();

   /**
    * One listener serves both buttons and tells them apart by the which argument; the cancel
    * listener covers back presses and taps outside.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener onClickListener,
                                  DialogInterface.OnCancelListener onCancelListener) {

      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
   }

   /**
    * An accent of -1 means take the text colour of the toolbar theme; when the theme attribute
    * resolves to 0 the accent keeps its earlier value. The inactive colour is the theme's
    * secondary text colour for that accent, or the accent itself without a theme, and every
    * control is tinted once; updateShuffleIcon and updateRepeatIcon later choose per mode.
    */
   private void applyThemeColors(int accentColor) {
      int toolbarColor;

      if (accentColor == -1) {
         toolbarColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarColor != 0) {
            accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarColor));
            this.accentColor = accentColor;
         }
      }
      else {
         this.accentColor = accentColor;
      }

      inactiveColor = this.accentColor;
      toolbarColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarColor != 0) {
         inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarColor), this.accentColor);
      }

      ImageView playImage = (ImageView) findViewById(R.id.play);
      if (playImage != null) {
         playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseImage = (ImageView) findViewById(R.id.pause);
      if (pauseImage != null) {
         pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView titleText = (TextView) findViewById(R.id.track_title);
      if (titleText != null) {
         titleText.setTextColor(this.accentColor);
      }
      TextView currentTimeText = (TextView) findViewById(R.id.time_current);
      if (currentTimeText != null) {
         currentTimeText.setTextColor(this.accentColor);
      }
      ImageView prevImage = (ImageView) findViewById(R.id.prev);
      if (prevImage != null) {
         prevImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextImage = (ImageView) findViewById(R.id.next);
      if (nextImage != null) {
         nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffleCtl = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleCtl != null) {
         shuffleCtl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatCtl = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatCtl != null) {
         repeatCtl.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTimeText = (TextView) findViewById(R.id.time_total);
      if (totalTimeText != null) {
         totalTimeText.setTextColor(this.accentColor);
      }
   }

   private static boolean isStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Group ids of the track context menu; 1 to 3 also serve as permission request codes and as
    * pendingPermissionType values.
    */
   private static final int CONTEXT_MENU_TRACK_INFO = 6;
   private static final int CONTEXT_MENU_RINGTONE = 1;
   private static final int CONTEXT_MENU_NOTIFICATION = 2;
   private static final int CONTEXT_MENU_ALARM = 3;
   private static final int CONTEXT_MENU_SHARE = 4;

   /**
    * Checks in order external storage, a playlist, a valid index, a non-live item and, for
    * ringtones only, telephony; the first failure shows a long toast and stops. Otherwise
    * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
    */
   private void setAsSound(int position, int type) {

      if (isStorageMounted() == false) {
         int error = R.string.unable_to_set_no_external_storage;

         Toast.makeText(this, getString(error, getSoundTypeName(type)),
               Toast.LENGTH_LONG).show();
         return;
      }
      if (playlist == null) {
         int error = R.string.error_no_playlist;
         Toast.makeText(this, error, Toast.LENGTH_LONG).show();
         return;
      }

      AudioItem item = null;
      if (playlist.isValidIndex(position)) {
         item = playlist.getItem(position);
      }
      if (item == null) {
         int error = R.string.error_could_not_get_selected_item;
         Toast.makeText(this, error, Toast.LENGTH_LONG).show();
         return;
      }
      if (item.type.isLiveStream()) {
         int error = R.string.unable_to_set_live_stream;
         Toast.makeText(this, getString(error, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
         return;
      }
      // Notification and alarm sounds are allowed on a device without telephony; only the ringtone
      // type is refused.
      if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
         int error = R.string.unable_to_set_ringtone_on_wifi;
         Toast.makeText(this, error, Toast.LENGTH_LONG).show();
         return;
      }
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
      intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type);
      startService(intent);
   }

   /**
    * Maps the three RingtoneManager types to a display name for the error toasts; any other type
    * throws IllegalArgumentException.
    */
   private String getSoundTypeName(int type) {
      int typeName;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            typeName = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            typeName = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            typeName = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: "+type);
      }

      return getString(typeName);
   }

   /**
    * One Toast is reused, so repeated taps on the shuffle or repeat indicators update a single
    * toast's text; null or empty messages are ignored.
    */
   private void showToast(String message) {
      if (message == null || message.length() == 0) {
         return;
      }
      if (toast == null) {
         toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
         toast.setText(message);
         toast.show();
      }
   }

   private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

   /**
    * Sets up the controls and the list, restores saved dialog and menu state, then picks the
    * playlist source: while the manager is already loading or expanding it only restores flags,
    * for expandable resources it asks the manager to load, and otherwise it builds the playlist at
    * once.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setActivityTitle(R.string.Audio603808_activity_title);

      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

      // The stub is replaced by the music_controls layout before the buttons inside it are looked
      // up below.
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // View.NO_ID, so the inflated controls keep the id from their own layout.
         // applyCustomColors finds them by R.id.music_controls.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();

         if (inflated == null) {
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
      if (prevButton != null) prevButton.setOnClickListener(this);

      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) nextButton.setOnClickListener(this);

      ImageButton shuffleCtl = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleCtl != null) {
         shuffleCtl.setOnClickListener(this);
      }
      ImageButton repeatCtl = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatCtl != null) {
         repeatCtl.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Local flag that is also true when a lookup was in progress, so either a visible info
      // dialog or a pending lookup makes the load below use a zero maximum age.
      boolean showTrackInfo = false;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showTrackInfo = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) showTrackInfo = true;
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
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent startIntent = getIntent();
      // The auto-play extra is read only on a fresh launch, so recreating the activity after
      // rotation does not start the track again.
      if (startIntent != null && savedInstanceState == null) {
         autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
         startIntent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // A request already in progress is not repeated; its broadcast will deliver the playlist,
      // and a running expansion shows the refresh animation meanwhile.
      if (Audio603808_PlaylistManager.isLoadingOrExpanding(this)) {
         if (savedInstanceState == null) {
            expandable = Playlist.isExpandable(this, R.array.Audio603808_track_types, R.array.Audio603808_track_files);
            needRefresh = expandable;
         }

         if (Audio603808_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }
      else {
         expandable = Playlist.isExpandable(this, R.array.Audio603808_track_types, R.array.Audio603808_track_files);
         if (expandable) {
            // A fresh screen accepts a saved playlist up to AlarmManager.INTERVAL_DAY old, one day
            // in milliseconds; with track info showing or pending 0 is passed instead.
            long maxAgeMillis = 0;
            if (showingTrackInfo == false && showTrackInfo == false) {
               maxAgeMillis = AlarmManager.INTERVAL_DAY;
            }
            needRefresh = true;
            loadPlaylist(maxAgeMillis);
         }
         else {
            // Resources that need no expansion become a playlist here, synchronously, and are
            // shown at once without the manager.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.name = "Audio603808/playlist_8";
            builder = builder.addTracks(this,
                  R.array.Audio603808_track_files,
                  R.array.Audio603808_track_titles,
                  R.array.Audio603808_track_descriptions,
                  R.array.Audio603808_track_types);
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.ownerClass = getClass().getName();

            playlist = builder.build();
            refreshList();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }

      // -1 asks applyThemeColors to derive the accent colour from the toolbar theme.
      applyThemeColors(-1);
   }

   /**
    * Return from the system write-settings screen; the result code is ignored and canWriteSettings
    * is checked again, continuing with storage permission when it is granted and clearing the
    * pending values when not.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
         if (canWriteSettings()) {
            if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
               requestStoragePermission(pendingPermissionType, pendingTrackIndex);
            }
         }
         else {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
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
      return getString(R.string.Audio603808_activity_title);
   }

   @Override
   protected final boolean checkAccess() {
      // Delegates the access decision to the shared policy with the argument none.
      return adGate.isAllowed(this, "none");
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
    * A background of -1 leaves the controls' background as it is; the accent colour, including -1,
    * is passed on to applyThemeColors.
    */
   @Override
   protected final void applyColors(int backgroundColor, int accentColor) {
      if (backgroundColor != -1) {
         this.musicControlsColor = backgroundColor;

         LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControlsLayout != null) {
            musicControlsLayout.setBackgroundColor(this.musicControlsColor);
         }
      }

      applyThemeColors(accentColor);
   }

   /**
    * Saving here stores the list position and player state each time the screen goes to the
    * background.
    */
   @Override
   public void onPause() {
      super.onPause();

      saveListPosition();

      retainingInstance = false;
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Binds the audio service with a START intent unless bound or already binding, binds the cache
    * service, and registers the three receivers only when their field is null, so a second onStart
    * without onStop does not register twice. bindService connects asynchronously, so
    * onServiceConnected redraws the controls again once bound.
    */
   @Override
   public void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if (serviceBound == false && bindRequested == false) {
         bindRequested = true;
         Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
         bindService(intent, audioConnection, BIND_FLAGS);
      }
      if (!cacheBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_FLAGS);
      }

      if (audioReceiver == null) {
         IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
         audioIntentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
         audioIntentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
         audioIntentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
         audioIntentFilter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
         audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
         ringtoneIntentFilter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
         ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603808.PlaylistManager.broadcast.PLAYLIST_LOADED");

         playlistIntentFilter.addAction("com.mivorio.dev528355.app507036.Audio603808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistIntentFilter.addAction("com.mivorio.dev528355.app507036.Audio603808.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistIntentFilter.addAction("com.mivorio.dev528355.app507036.Audio603808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistIntentFilter.addAction("com.mivorio.dev528355.app507036.Audio603808.PlaylistManager.broadcast.ERROR");
         playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
         }
      }

      updatePlaybackUi();
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // Only playlists handled by the manager are refreshed here: an EXPANDED status expands again
      // and a SAVED one loads the file with a one-day maximum age.
      if (expandable) {
         AdLoader.reset();
         PlaylistStatus playlistStatus = Audio603808_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(AlarmManager.INTERVAL_DAY); // Reloads the playlist if it is less than 24 hours old
         }
      }
   }

   /**
    * Mirrors onStart: saves the playlist unless the manager is still saving or expanding, cancels
    * the cache task, unbinds both services and unregisters the receivers.
    */
   @Override
   public void onStop() {
      super.onStop();

      if (expandable) {
         if (Audio603808_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
         }
      }

      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      if (serviceBound) {
         unbindService(audioConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (audioReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Cached views are dropped so they are looked up again after a restart.
      trackTitleView = null;
      seekBar = null;
      stopRefreshAnimation();

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);

   }

   /**
    * Stores the lookup item, the dialog texts and the menu and playlist flags; the dialog's scroll
    * position is captured only while the dialog is showing.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            trackInfoScrollY = view.getScrollY();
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
      outState.putBoolean("NeedRefreshAction", needRefresh);
      outState.putBoolean("PlaylistIsExpandable", expandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Cancels any running lookup and the blink timer before the activity goes away, and drops the
    * service reference.
    */
   @Override
   public void onDestroy() {
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      if (blinkRunnable != null) {
         blinkRunnable.stop();
      }
      pendingItem = null;

      audioService = null;

      super.onDestroy();
   }

   /**
    * Ids of the managed dialogs shown through showDialog and removed through removeDialog.
    */
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   private static final int DIALOG_TRACK_INFO = 2;

   /**
    * Each creation of the info dialog inflates a new content view and keeps it in trackInfoView;
    * OK and cancel both clear showingTrackInfo.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                  .setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            break;
         case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
            // next showDialog builds it again and onPrepareDialog starts a new lookup.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    * The info dialog shows each section, heading, divider and text, only when its text is
    * non-empty. Preparing the progress dialog is what starts a lookup, chosen by the kind of the
    * pending item.
    */
   @Override
   protected void onPrepareDialog(int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case DIALOG_TRACK_INFO: {
            if (showingTrackInfo == false || trackInfoView == null) {
               break;
            }

            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
               // An empty title falls back to the track_has_no_title string.
               String title = getString(R.string.track_has_no_title);
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  title = trackInfoTitle;
               }
               titleView.setText(title);
            }

            View view = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (view != null) {
                  view.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (view != null) {
                  view.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            view = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (view != null) {
                  view.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (view != null) {
                  view.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            view = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (view != null) {
                  view.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (view != null) {
                  view.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (view != null) {
                  view.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (textView != null) {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (view != null) {
                  view.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            view = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            TextView textView2 = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (view != null) {
                  view.setVisibility(View.VISIBLE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.VISIBLE);
               }
               if (textView2 != null) {
                  textView2.setText(trackInfoDescription);
                  textView2.setVisibility(View.VISIBLE);

                  // Scrolling is posted so it runs after layout; trackInfoScrollY is 0 for a new
                  // result and the saved value after recreation.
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
            }
            else {
               if (view != null) {
                  view.setVisibility(View.GONE);
               }
               if (lineView != null) {
                  lineView.setVisibility(View.GONE);
               }
               if (textView2 != null) {
                  textView2.setVisibility(View.GONE);
               }
            }

            break;
         }
         case DIALOG_GETTING_TRACK_INFO:
            // No pending item means nothing to look up, so Audio603808TrackInfoFailureToast is
            // posted and no task starts.
            if (pendingItem == null) {
               if (handler != null) {
                  handler.post(new Audio603808TrackInfoFailureToast(this));
               }
               return;
            }

            // Live streams use StreamInfoTask unless their URI equals lastBadHtml, in which case
            // the empty result is shown straight away.
            if (pendingItem.type.isLiveStream()) {
               AudioItem loadItem = pendingItem;
               if (isNewHtml(loadItem.uri)) {
                  pendingItem = loadItem;
                  StreamInfoTask.ResultListener fragment = new Audio603808StreamInfoListener(this, loadItem);
                  StreamInfoTask downloader = new StreamInfoTask(fragment);
                  infoTask = downloader;
                  downloader.execute(new String[]{loadItem.uri});
               }
               else {
                  showTrackInfo(loadItem, TrackInfo2.empty());
               }
            }
            else {
               AudioItem loadItem = pendingItem;
               pendingItem = loadItem;
               TrackInfoListener fragment = new Audio603808FileTrackInfoListener(this, loadItem);
               // Assets are opened through the playlist folder: folder music and URI a.mp3 give
               // music/a.mp3, while a missing or empty folder uses the URI alone.
               if (loadItem.isAsset()) {
                  AssetInfoTask assetInfoTask = new AssetInfoTask(fragment);
                  infoTask = assetInfoTask;
                  try {
                     String uri = loadItem.uri;
                     String assetsFolder = (playlist != null) ? playlist.folder : null;
                     if (assetsFolder != null && "".equals(assetsFolder) == false) {
                        uri = assetsFolder + "/" + uri;
                     }
                     assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                  }
                  catch (IOException e) {
                     // If the asset cannot be opened, the task and item are dropped and a fallback
                     // runnable is posted for the item instead.
                     e.printStackTrace();

                     infoTask = null;
                     pendingItem = null;

                     if (handler != null) {
                        final AudioItem theItem = loadItem;
                        handler.post(new Audio603808FallbackTrackInfoRunnable(this, theItem));
                     }
                     break;
                  }
               }
               else {
                  // Items that are neither live streams nor assets are read from their URI by
                  // FileInfoTask.
                  FileInfoTask metadataTask = new FileInfoTask(fragment);
                  infoTask = metadataTask;
                  metadataTask.execute(new String[]{loadItem.uri});
               }
            }

            break;
      }
   }

   /**
    * Negative indices from the adapter are ignored; otherwise the tapped track plays and an
    * analytics event is logged.
    */
   @Override
   public final void onItemClick(int index) {
      if (index < 0) return;

      playTrack(index);
      analyticsEventName();
      getString(R.string.Audio603808_activity_title);
      Analytics.logEvent("Audio", "Play", "Audio603808");

   }
   protected LinearLayoutManager layoutManager;

   /**
    * Each entry uses the action as group id and the track index as item id, which
    * onContextItemSelected reads back; the ringtone entry also needs telephony, and an invalid
    * index adds nothing.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {
      if (playlist == null || playlist.isValidIndex(index) == false) {
         return;
      }
      AudioItem item = playlist.getItem(index);
      if (item != null) {
         menu.setHeaderTitle(item.title);
         menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      }
      else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasTelephony()) {
         menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
         menu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
         menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
         menu.add(CONTEXT_MENU_SHARE, index, 0,
               R.string.audio_context_menu_share);
      }
   }

   /**
    * The share item is kept as an always-visible action when showShareAction is set. The refresh
    * item stays only when needRefresh is set, and an animation requested before the menu existed
    * starts here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareAction) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               int iconResourceId = R.drawable.ic_share_black_24dp;
               shareMenuItem.setIcon(iconResourceId);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }


      if (needRefresh) {
         refreshItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) {
            startRefreshAnimation();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.createOptionsMenu(inflater, menu);
   }

   /**
    * Items left unhandled go to the superclass. The shuffle entries change the mode but leave
    * handled false, so they reach the superclass too.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      boolean handled = false;

      switch (item.getItemId()) {
         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

         // The scroll position is saved before the expansion so refreshList can return to it when
         // the new list arrives.
         case R.id.refresh: {
            saveListPosition();

            expandPlaylist();
            analyticsEventName();
            getString(R.string.Audio603808_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio603808");

            handled = true;
            break;
         }

         case R.id.shuffle_mode_on: {
            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
         }
         case R.id.shuffle_mode_off: {
            ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
         }

         case R.id.repeat_mode_single:
            if (playlist != null) {
               RepeatMode repeatMode = RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               RepeatMode repeatMode = RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;

         // Answers with the no_current_track toast in every case.
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         // With a prepared service the text is the listening_to sentence for its title, skipped
         // for the placeholder, plus the URI of a remote item; otherwise describeTrack of the
         // playlist's current item; an empty result falls back to the track label.
         case R.id.share: {
            String text = "";
            if (audioService != null && audioService.isPrepared()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
                  text = getString(R.string.listening_to, title);
               }

               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isRemote()) {
                  if (text.length() > 0) {
                     text += " ";
                  }
                  text += currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               text = describeTrack(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
               text = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
         }
            break;
      }

      if (handled == false) {
         return super.onOptionsItemSelected(item);
      }

      return handled;
   }

   /**
    * Play hands the playlist to the service and plays its current index, or 0 without a playlist.
    * Prev and next go to the service only when it plays this playlist; otherwise they just move
    * the local current index and redraw the rows.
    */
   @Override
   public void onClick(View view) {
      if (view == null) return;
      int id = view.getId();

      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int currentTrack = 0;
            if (playlist != null) {
               currentTrack = playlist.getCurrentIndex();
            }
            intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", currentTrack);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            startService(intent);
            analyticsEventName();
            getString(R.string.Audio603808_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603808");

         }
      }
      else if (id == R.id.pause) {
         if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.prev) {
         if (isPlayingCurrent()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
         }
         else {
            if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               int error = R.string.error_no_playlist;
               Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
         }
      }

      else if (id == R.id.next) {
         if (isPlayingCurrent()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
         }
         else {
            if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               int error = R.string.error_no_playlist;
               Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
         }
      }

      else if (id == R.id.indicator_shuffle) {
         // Shuffle toggles between two states, each with its own toast.
         ShuffleMode shuffleMode = getShuffleMode();
         if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            shuffleMode = ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
         }
         else {
            shuffleMode = ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat) {
         // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
         RepeatMode repeatMode = getRepeatMode();
         switch (repeatMode) {
            case OFF:
               repeatMode = RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode,
                     getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               repeatMode = RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode,
                     getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               repeatMode = RepeatMode.OFF;
               setRepeatMode(repeatMode,
                     getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Checks the submenu entries that match the current modes; any shuffle mode other than
    * SEQUENTIAL checks the on entry, and any repeat mode other than ALL_TRACKS or ONE_TRACK checks
    * off.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item;
      item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            int shuffleId = R.id.shuffle_mode_on;
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
               shuffleId = R.id.shuffle_mode_off;
            }

            item = subMenu.findItem(shuffleId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            int repeatId = R.id.repeat_mode_off;
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
               case ALL_TRACKS:
                  repeatId = R.id.repeat_mode_all;
                  break;
               case ONE_TRACK:
                  repeatId = R.id.repeat_mode_single;
                  break;
               default:
                  break;
            }

            item = subMenu.findItem(repeatId);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The item id carries the track index and the group id the action; an id of -1 did not come
    * from a track row and goes to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int index = menuItem.getItemId();
      if (index == -1) {
         return super.onContextItemSelected(menuItem);
      }

      AudioItem item = null;
      int groupId = menuItem.getGroupId();
      // Storing the item and showing the progress dialog is enough, because onPrepareDialog starts
      // the lookup.
      if (groupId == CONTEXT_MENU_TRACK_INFO) {
         if (playlist != null) {
            item = playlist.getItem(index);
            if (item != null) {
               pendingItem = item;
               showDialog(DIALOG_GETTING_TRACK_INFO);
            }
         }
         return true;
      }

      switch (groupId) {
         // Sound entries first need settings write access, then storage permission; both paths
         // keep the type and index in the pending fields.
         case CONTEXT_MENU_RINGTONE:
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermission(CONTEXT_MENU_RINGTONE, index);
               }
               else {
                  requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, index);
               }
            }
            break;

         case CONTEXT_MENU_NOTIFICATION:
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermission(CONTEXT_MENU_NOTIFICATION, index);
               }
               else {
                  requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, index);
               }
            }
            break;

         case CONTEXT_MENU_ALARM:
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermission(CONTEXT_MENU_ALARM, index);
               }
               else {
                  requestWriteSettingsPermission(CONTEXT_MENU_ALARM, index);
               }
            }
            break;

         case CONTEXT_MENU_SHARE:
            if (shareMenuEnabled) {

               Intent intent = null;
               if (playlist != null) {
                  item = playlist.getItem(index);
                  if (item == null) {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
                  else {
                     String text = describeTrack(item);
                     if (text.length() == 0) {
                        text = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, text);
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;

         // Download and play: the cache service gets a pending play intent to fire after the
         // download, which itself carries a second pending intent that loads the playlist file.
         // Each gets a request code from IdGenerator.next(), since PendingIntents differing only
         // in extras would otherwise count as one. A bound cache service is called directly;
         // otherwise a DOWNLOAD intent starts it with AUTOPLAY set.
         case 11: { // download and play
            if (playlist == null) break;
            AudioItem curItem = playlist.getItem(index);
            if (curItem == null || curItem.isCacheable() == false || curItem.type.isLiveStream()) {
               break;
            }
            int requestCode = IdGenerator.next();

            Playlist currentPlaylist = playlist;
            String itemTitle = curItem.title;

            // create the play intent
            Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
               playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID",
                     currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio603808_PlaylistManager.getActionPrefix());
            if (itemTitle != null && itemTitle.isEmpty() == false) {
               playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", itemTitle);
            }

            // create the intent that will load the playlist and start playing a track
            Intent playlistLoadIntent = Audio603808_PlaylistManager.createLoadIntent(this, "Audio603808_playlist.json");
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

            PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                  requestCode,
                  playIntent, 0);
            if (pendingPlayIntent == null) {
               Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               break;
            }

            if (cacheService != null) {
               cacheService.download(curItem.uri, false, true, pendingPlayIntent);
            }
            else {
               Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", curItem.uri);
               intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
               intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", pendingPlayIntent);
               startService(intent);
            }
            analyticsEventName();
            getString(R.string.Audio603808_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603808");
            break;
         }

         // Plain download: the same checks, without an autoplay intent.
         case 12: { // download
            if (playlist == null) break;
            AudioItem curItem = playlist.getItem(index);
            if (curItem == null || curItem.isCacheable() == false || curItem.type.isLiveStream()) break;
            if (cacheService != null) {
               cacheService.startDownload(curItem.uri);
            }
            else {
               Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", curItem.uri);
               intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
               startService(intent);
            }
            break;
         }

         // Cancelling needs a bound cache service; without one the entry is ignored.
         case 13: {
            if (playlist != null && cacheService != null) {
               AudioItem curItem = playlist.getItem(index);
               if (curItem != null) {
                  cacheService.cancelDownload(curItem.uri);
               }
            }
            break;
         }

         case 14:
         case 15: { // play
            playTrack(index);
            analyticsEventName();
            getString(R.string.Audio603808_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603808");
            break;
         }

         // Pause and stop act only when the index is the current track of the playlist the service
         // is playing.
         case 16: { // pause
            if (audioService != null && playlist != null) {
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.retryCount = 0;
                  audioService.setAutoResume(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               }
            }
            break;
         }

         case 17: { // stop
            if (audioService != null && playlist != null) {
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.retryCount = 0;
                  audioService.setAutoResume(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }
            }
            break;
         }

         // Rewind seeks the service to 0 when the index is the playing track and resets the cached
         // position either way when the cache service is bound; rows are redrawn only if something
         // changed.
         case 18: { // rewind to the start
            if (audioService != null && playlist != null) {
               boolean bUpdate = false;
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.retryCount = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.setPosition(playlist.getUri(index), 0);
                  }
                  bUpdate = true;
               }
               else if (cacheService != null) {
                  cacheService.setPosition(playlist.getUri(index), 0);
                  bUpdate = true;
               }
               if (bUpdate) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }

         // Deletes the cached file through the bound service, or with a DELETE intent when not
         // bound.
         case 19: { // delete file
            if (playlist == null) break;
            AudioItem curItem = playlist.getItem(index);
            if (curItem == null) break;
            if (cacheService != null) {
               cacheService.deleteCacheEntry(curItem.uri);
            }
            else {
               Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", curItem.uri);
               startService(intent);
            }
            break;
         }

         default:
            return super.onContextItemSelected(menuItem);
      }
      return true;
   }

   /**
    * Track index from the AutoPlayTrack launch extra; -1 means none, and it is reset after one
    * attempt.
    */
   private int autoPlayTrack = -1;

   /**
    * Switches for the context menu entries and the share action.
    */
   private boolean alarmEnabled = true;
   private boolean notificationEnabled = true;
   private boolean ringtoneEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean showShareAction = true;
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Background reconciliation of cache records with the playlist, the files on disk and the
    * playback state; it returns whether any record changed, and onPostExecute then redraws the
    * list. doInBackground reads the activity's fields from the worker thread through the activity
    * reference.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio603808 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean foundCachedItems = false;

         if (activity.playlist != null && activity.cacheService != null) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
               boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               AudioItem currentItem;
               // For another playlist the empty item stands in, so isSameAs compares against it
               // instead of that playlist's track.
               if (samePlaylist) currentItem = activity.audioService.getCurrentItem();
               else currentItem = AudioItem.empty();

               int count = activity.playlist.size();
               for (int i = 0; i < count; i++) {
                  // The loop checks for cancellation on each item so onStop's cancel ends it
                  // between items.
                  if (isCancelled()) break;
                  AudioItem ai = activity.playlist.getItem(i);
                  if (ai == null) continue;

                  String uri = ai.uri;
                  boolean isCurrentItem = ai.isSameAs(currentItem);

                  if (activity.cacheService.isTracked(uri)) {
                     CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                     // A record marked downloaded loses the mark when caching is off or its file
                     // is missing.
                     if (cacheItem.downloaded) {
                        File file = null;
                        if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                           file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                        }
                        boolean bExists = (file != null && file.exists());
                        if (!cacheEnabled || !bExists) {
                           activity.cacheService.setDownloaded(uri, false);
                           foundCachedItems = true;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        // A DOWNLOADED state without the mark gains the mark when the file exists
                        // with caching on, and drops to NONE otherwise; both count as a change.
                        File file = null;
                        if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                           file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                        }
                        boolean bExists = (file != null && file.exists());
                        if (cacheEnabled && bExists) {
                           activity.cacheService.setDownloaded(uri, true);
                        } else {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        foundCachedItems = true;
                     }

                     CacheItem.CacheState status = cacheItem.state;
                     // With auto-download on, queued cacheable non-live items start downloading.
                     if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                        if (ai.isCacheable() && ai.type.isLiveStream() == false) {
                           activity.cacheService.startDownload(ai.uri);
                        }
                     } else if (status == CacheItem.CacheState.PLAYING
                           || status == CacheItem.CacheState.STREAMING) {
                        // A PLAYING or STREAMING record that is not the service's current track on
                        // this playlist is set to STOPPED.
                        if (samePlaylist == false
                              || isCurrentItem == false) {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           foundCachedItems = true;
                        }
                     }
                  }

                  // The service's current track gets PLAYING, or STREAMING when streamed, while
                  // playing, and PAUSED while paused.
                  if (samePlaylist && isCurrentItem) {
                     if (activity.audioService.isPlaying()) {
                        CacheItem.CacheState playingState = CacheItem.CacheState.PLAYING;
                        if (activity.audioService.isStreaming()) {
                           playingState = CacheItem.CacheState.STREAMING;
                        }
                        activity.cacheService.setStatus(uri, playingState);
                        foundCachedItems = true;
                     }
                     else if (activity.audioService.isPaused()) {
                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        foundCachedItems = true;
                     }
                  }
               } // for all items in the playlist

            } // audioService is not null
            else {
               // Without a service only the file checks run; playback states are left alone.
               int count = activity.playlist.size();
               for (int i = 0; i < count; i++) {
                  if (isCancelled()) break;
                  AudioItem ai = activity.playlist.getItem(i);
                  if (ai == null) continue;

                  String uri = ai.uri;

                  if (activity.cacheService.isTracked(uri)) {
                     CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                     if (cacheItem.downloaded) {
                        File file = null;
                        if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                           file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                        }
                        boolean bExists = (file != null && file.exists());
                        if (!cacheEnabled || !bExists) {
                           activity.cacheService.setDownloaded(uri, false);
                           foundCachedItems = true;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        File file = null;
                        if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                           file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                        }
                        boolean bExists = (file != null && file.exists());
                        if (cacheEnabled && bExists) {
                           activity.cacheService.setDownloaded(uri, true);
                        } else {
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        foundCachedItems = true;
                     }
                  }
               }

            } // audioService is null
         }

         return Boolean.valueOf(foundCachedItems);
      }

      @Override
      protected final void onPostExecute(Object result) {
         final boolean foundCacheItems = ((Boolean) result).booleanValue();

         // Rows are redrawn only when the task was not cancelled and a record changed.
         if (isCancelled() == false && foundCacheItems) {
            if (activity.recyclerView != null) {
               RecyclerView.Adapter adapter =  activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }

      }

      @Override
      protected final void onCancelled() {
      }

   }


   /**
    * Called by the track-info callbacks (Audio603808FileTrackInfoListener,
    * Audio603808FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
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
      removeDialog(DIALOG_TRACK_INFO);
   }
}
