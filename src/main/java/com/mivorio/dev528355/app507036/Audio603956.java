/*
 * Shows a list of audio tracks, plays them through a bound AudioService and keeps each row's
 * download state in step with a bound AudioCacheService. onCreate either builds the playlist
 * straight from resource arrays or asks Audio603956_PlaylistManager to load or expand it; the
 * result comes back as a local broadcast, which PlaylistManagerReceiver handles by installing the
 * list, handing it to the player service and refreshing the RecyclerView. Player state reaches the
 * screen in two ways: AudioServiceReceiver broadcasts and the once-a-second progressUpdater poll,
 * which both drive the seek bar, time labels, title and play/pause buttons. The services and
 * receivers are bound and registered in onStart and released in onStop, while shuffle and repeat
 * modes are kept in shared preferences. Context menu actions for ringtone, notification and alarm
 * sounds pass through write-settings and storage-permission steps, with the pending type and track
 * held in fields until the result callback arrives.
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

public class Audio603956 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
   private static boolean enabled = true;
   /**
    * Static, so every instance shares one policy; checkAccess asks it with the key "none".
    */
   private static AccessPolicy accessPolicy = new AccessPolicy();


   /**
    * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
    * decide whether to overwrite or blank the title. It is saved and restored with the instance
    * state, so an error message shown in the title survives rotation.
    */
   private String statusText;
   /**
    * Passed to TrackLabels.getLabel as the fallback label when a share action ends up with empty
    * text.
    */
   int currentIndex = -1;

   /**
    * Assignment type (1 ringtone, 2 notification, 3 alarm) parked while a permission dialog or the
    * system settings screen is open; -1 means nothing is pending. The dialog and result callbacks
    * reset it, together with pendingTrackPos.
    */
   private int pendingRingtoneType = -1;
   /**
    * List position for the parked assignment, read back by onRequestPermissionsResult and
    * onActivityResult; -1 means none.
    */
   private int pendingTrackPos = -1;

   /**
    * True when the track resource arrays need expanding by the playlist manager. It decides
    * between loading and building the list in onCreate, and whether onStop saves and onRestart
    * reloads.
    */
   private boolean playlistExpandable;

   /**
    * Created on the main thread with the activity, so runnables posted here run on the UI thread.
    */
   private final Handler handler = new Handler();

   /**
    * Set in onServiceConnected and cleared in onDestroy; most UI paths check it for null because
    * binding finishes asynchronously after onStart.
    */
   private AudioService playerService;
   private Playlist playlist;
   private boolean serviceBound;
   /**
    * Stops onStart and playTrack from issuing a second bindService while a bind is still waiting
    * for its connection; onStop clears it together with serviceBound.
    */
   private boolean bindRequested;
   /**
    * Asks for track 0 to be played once both the service and the playlist are ready; onCreate
    * resets it to false and both autoplay handlers clear it after use.
    */
   private boolean autoPlayPending;
   /**
    * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean retained;

   /**
    * Refresh action found in the options menu; null until onCreateOptionsMenu runs or when the
    * action is removed.
    */
   private MenuItem refreshMenuItem;
   /**
    * Records that the refresh spinner was asked for before the menu item existed, so
    * onCreateOptionsMenu can start it then; saved in the instance state.
    */
   private boolean progressActive;
   /**
    * Whether the options menu keeps the refresh action; set when the playlist is expandable and
    * saved across recreation.
    */
   private boolean needRefreshAction;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Refreshed from PodcastPreferences in every onStart.
    */
   private PlayerType playbackMode = PlayerType.STREAM;

   /**
    * Colour for the play, pause, prev and next icons and the title and time labels until
    * applyColors replaces it.
    */
   private int accentColor = 0xDFFFFFFF;
   /**
    * Dimmer colour for the shuffle and repeat indicators when they are off; derived from
    * accentColor in applyColors.
    */
   private int tintColor = 0xDFFFFFFF;
   private View trackInfoView;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Cancelled and dropped in onStop so a running pass ends with the activity's foreground time.
    */
   private CacheSyncTask syncTask;
   private AudioCacheService cacheService;
   /**
    * True between onServiceConnected and onStop's unbind of the cache service; onStart binds again
    * only while it is false.
    */
   private boolean cacheBound;

   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;

   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;

   /**
    * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live view,
    * onCreate restores it and onPrepareDialog scrolls back to it.
    */
   int trackInfoScrollY;


   /**
    * Background pass that reconciles each playlist item's cache record with the files on storage
    * and with the player's current track, returning a Boolean that says whether any record
    * changed. The activity field must be set before execute, since doInBackground dereferences it
    * at once.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio603956 activity;

      @Override
      protected final void onCancelled()
      {
      }

      /**
       * Takes one of two loops: with a player service it also rewrites PLAYING, STREAMING and
       * PAUSED marks, and without one it only repairs the downloaded flags. An absent playlist or
       * cache service returns false with no work done.
       */
      @Override
      protected final Object doInBackground(Object[] param)
      {


         boolean cacheChanged = false;

         if (activity.playlist != null)
         {
            if (activity.cacheService != null)
            {
               String uri;


               int count;
               AudioItem item;

               count = activity.playlist.size();
               // Both settings are read once per run, so every item in one pass is judged against
               // the same values.
               boolean cacheEnabled = CacheSettings.isCacheEnabled();
               boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
               if (activity.playerService != null)
               {
                  // When the service plays another list, AudioItem.empty() is compared instead of
                  // its current item, and the service's status is not written onto any row of this
                  // list.
                  boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                  AudioItem currentItem = playingPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
                  for (int i = 0; i < count; i++)
                  {
                     // Checked before each item so onStop's cancel(true) ends the pass between
                     // items instead of after the whole list.
                     if (isCancelled())
                     {
                        break;
                     }
                     item = activity.playlist.getItem(i);
                     if (item != null)
                     {
                        uri = item.uri;
                        boolean itemIsCurrent = item.isSameAs(currentItem);

                        if (activity.cacheService.isTracked(uri))
                        {
                           CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                           // A record flagged as downloaded keeps the flag only when caching is
                           // enabled and the file still exists. Example: with caching turned off
                           // existsInCache stays false, so every downloaded record in the list is
                           // flipped to not downloaded and the pass reports a change.
                           if (cacheItem.downloaded)
                           {
                              boolean existsInCache = false;
                              if (cacheEnabled)
                              {
                                 existsInCache = activity.cachedFileExists(cacheItem.fileName);
                              }
                              if (!existsInCache)
                              {
                                 activity.cacheService.setDownloaded(uri, false);

                                 cacheChanged = true;
                              }
                           }
                           else
                           {
                              // The reverse repair: a record in state DOWNLOADED without the flag
                              // gets the flag when its file exists, or drops back to NONE when it
                              // does not; either way the list needs a redraw.
                              if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                              {
                                 boolean downloaded = false;
                                 if (cacheEnabled)
                                 {
                                    downloaded = activity.cachedFileExists(cacheItem.fileName);
                                 }
                                 if (downloaded)
                                 {
                                    activity.cacheService.setDownloaded(uri, true);
                                 }
                                 else
                                 {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                 }

                                 cacheChanged = true;
                              }
                           }

                           CacheItem.CacheState cacheState = cacheItem.state;
                           // Auto download starts only items that are still QUEUED, cacheable and
                           // not live streams; a live stream has no file to store.
                           if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
                           {
                              if (item.isCacheable() && !item.type.isLiveStream())
                              {
                                 activity.cacheService.startDownload(item.uri);
                              }
                           }
                           else
                           {
                              // A PLAYING or STREAMING mark left on a row that is no longer the
                              // service's current track, or that belongs to a list the service
                              // isn't playing, is turned into STOPPED.
                              boolean clearPlayingStatus = false;
                              if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                              {
                                 if (!playingPlaylist || !itemIsCurrent)
                                 {
                                    clearPlayingStatus = true;
                                 }
                              }
                              if (clearPlayingStatus)
                              {
                                 activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                 cacheChanged = true;
                              }
                           }
                        }

                        // The service's current track then takes its live status: STREAMING or
                        // PLAYING while playing, PAUSED while paused, with a stopped service
                        // leaving it alone. Each write counts as a change, so a playing track
                        // makes every run redraw the list.
                        if (playingPlaylist && itemIsCurrent)
                        {
                           if (activity.playerService.isPlaying())
                           {
                              if (activity.playerService.isStreaming())
                              {
                                 activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                 cacheChanged = true;
                              }
                              else
                              {
                                 activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                 cacheChanged = true;
                              }
                           }
                           else if (activity.playerService.isPaused())
                           {
                              activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                              cacheChanged = true;
                           }
                        }
                     }
                  }
               }
               else
               {
                  // Without a player service only the downloaded flag repairs run; playback marks
                  // stay as they are until a pass runs with the service bound.
                  for (int i = 0; i < count; i++)
                  {
                     if (isCancelled())
                     {
                        break;
                     }
                     item = activity.playlist.getItem(i);
                     if (item != null)
                     {
                        uri = item.uri;

                        if (activity.cacheService.isTracked(uri))
                        {
                           CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                           if (cacheItem.downloaded)
                           {
                              boolean existsInCache = false;
                              if (cacheEnabled)
                              {
                                 existsInCache = activity.cachedFileExists(cacheItem.fileName);
                              }
                              if (!existsInCache)
                              {
                                 activity.cacheService.setDownloaded(uri, false);

                                 cacheChanged = true;
                              }
                           }
                           else
                           {
                              if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                              {
                                 boolean downloaded = false;
                                 if (cacheEnabled)
                                 {
                                    downloaded = activity.cachedFileExists(cacheItem.fileName);
                                 }
                                 if (downloaded)
                                 {
                                    activity.cacheService.setDownloaded(uri, true);
                                 }
                                 else
                                 {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                 }

                                 cacheChanged = true;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         return cacheChanged;
      }

      @Override
      protected final void onPostExecute(Object data)
      {
         // doInBackground always returns a boolean, which arrives here boxed.
         Boolean cacheChanged = (Boolean) data;
         // A cancelled task leaves the UI alone, since the activity may already be stopping.
         if (isCancelled())
         {
            return;
         }

         if (cacheChanged)
         {
            if (activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null)
               {
                  // A full redraw, because the pass does not track which rows it changed.
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }
   /**
    * Background of the music controls bar, updated by applyColors(int, int) when it is not given
    * -1.
    */
   private int backgroundColor;

   /**
    * Connection to the player service. On connect it adopts or seeds the service's playlist, then
    * runs any autoplay that onCreate or refreshList could not run without the service.
    */
   private ServiceConnection serviceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder data)
      {
         // The service is reached through a reference held by the binder; get() may give null,
         // which the checks below allow for.
         playerService = (AudioService) ((ServiceBinder) data).serviceReference.get();
         serviceBound = true;

         // Runs before the playlist handoff so the controls first show the service's present
         // state.
         updateControls();

         if (playerService != null)
         {
            // A service that is paused on this list makes the current time blink, as the Paused
            // broadcast would.
            if (isPlayingPlaylist())
            {
               if (playerService.getState() == AudioService.PlaybackState.Paused)
               {
                  if (blinker != null)
                  {
                     blinker.start();
                  }
               }
            }
         }

         if (playlist != null)
         {
            if (playerService != null)
            {
               Playlist servicePlaylist = playerService.getPlaylist();
               // A service with no tracks is seeded with this activity's list, with its retry
               // count reset and auto resume turned off.
               if (servicePlaylist == null || servicePlaylist.size() == 0)
               {
                  playerService.setPlaylist(playlist);
                  playerService.retryCount = 0;

                  playerService.setAutoResume(false);
               }
               else
               {
                  // When the service already plays this same list, the activity adopts the
                  // service's instance so both sides and the adapter share one object and one
                  // current index.
                  boolean updatePlaylist = playlist.isSamePlaylist(servicePlaylist);
                  if (updatePlaylist)
                  {
                     playlist = servicePlaylist;
                     playerService.retryCount = 0;

                     playerService.setAutoResume(false);

                     PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                     if (playlistAdapter != null)
                     {
                        playlistAdapter.setPlaylist(servicePlaylist);
                     }
                  }
               }

               // An autoplay index from the launching intent wins over the generic play-first
               // request; both are cleared so each plays at most once.
               if (autoPlayTrack >= 0)
               {
                  playTrack(autoPlayTrack);
                  autoPlayTrack = -1;
                  autoPlayPending = false;
               }
               else if (autoPlayPending)
               {
                  playTrack(0);
                  autoPlayPending = false;
               }
            }
         }

         // Indicators are refreshed last because the modes can come from the service or playlist
         // when no preferences are available.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         serviceBound = false;
      }
   };

   /**
    * Connection to the cache service; on connect it selects the shared cache file and then passes
    * this activity's own cache file to mergeCache, in that order.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder data)
      {
         cacheService = (AudioCacheService) ((ServiceBinder) data).serviceReference.get();
         cacheBound = true;

         cacheService.selectFile("audio_cache.dat");
         cacheService.mergeCache("Audio603956_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         // The track info loader is dropped together with the cache service binding.
         infoLoader = null;
      }
   };


   /**
    * Periodic toggle used as the paused indicator: each tick flips the current time label between
    * visible and invisible.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            if (blinkVisible)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            // The flag flips after the view is updated, so successive ticks alternate; stopBlink
            // forces the label visible again.
            blinkVisible = !blinkVisible;
         }
      }
   });

   private boolean blinkVisible = false;

   /**
    * The track info fields below hold the text for the info dialog: showTrackInfo fills them,
    * onPrepareDialog reads them and onSaveInstanceState keeps them across recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info lookup is in flight; non-null while the progress dialog is up. It is saved as
    * a Parcelable, and its presence on restore marks the info dialog as showing.
    */
   AudioItem gettingTrackItem;
   /**
    * True while the info dialog is on screen; the dialog's OK and cancel handlers clear it.
    */
   boolean showingTrackInfo;
   /**
    * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
    * destroyed.
    */
   TrackInfoTask infoTask;
   private TrackInfoLoader infoLoader;
   /**
    * Value that isNewError compares an item's uri against; volatile makes a write on one thread
    * visible to reads on another.
    */
   volatile String lastErrorHtml;

   /**
    * Polls the service position once a second while it plays. Example: at 65000 ms the bar is set
    * to 65000 and the label to TimeFormatter's text for it; when the service reports -1 the bar
    * takes -1 and the label shows 0:00. It stops rescheduling itself as soon as the service is not
    * playing.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (playerService != null)
         {
            if (seekBar != null)
            {
               int currentPosition = playerService.getCurrentPosition();
               if (currentPosition != -1)
               {
                  seekBar.setProgress(currentPosition);
                  String timeString = TimeFormatter.format(currentPosition);
                  setCurrentTime(timeString);
               }
               else
               {
                  seekBar.setProgress(currentPosition);
                  setCurrentTime("0:00");
               }

               if (playerService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   /**
    * One toast is reused, so quick repeated messages replace each other instead of queueing.
    */
   private Toast toast = null;

   /**
    * A value of -1 for either colour means "keep the current one"; only the background is handled
    * here, the accent by the overload.
    */
   @Override
   protected final void applyColors(int backgroundColor, int accentColor)
   {
      if (backgroundColor != -1)
      {
         this.backgroundColor = backgroundColor;

         LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
         if (controls != null)
         {
            controls.setBackgroundColor(this.backgroundColor);
         }
      }

      applyColors(accentColor);
   }

   /**
    * With -1 the accent comes from the toolbar theme's text colour, and when the theme attribute
    * can't be resolved the field keeps its previous value. The tint for the shuffle and repeat
    * indicators is the theme's secondary text colour derived from that accent, or the accent
    * itself without a toolbar theme.
    */
   private void applyColors(int accentColor)
   {
      if (accentColor == -1)
      {
         int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
         {
            accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            this.accentColor = accentColor;
         }
      }
      else
      {
         this.accentColor = accentColor;
      }

      tintColor = this.accentColor;

      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
         tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.accentColor);
      }

      ImageView imageView;

      imageView = (ImageView) this.findViewById(R.id.play);
      if (imageView != null)
      {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) this.findViewById(R.id.pause);
      if (imageView != null)
      {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView) this.findViewById(R.id.track_title);
      if (textView != null)
      {
         textView.setTextColor(this.accentColor);
      }

      textView = (TextView) this.findViewById(R.id.time_current);
      if (textView != null)
      {
         textView.setTextColor(this.accentColor);
      }

      imageView = (ImageView) this.findViewById(R.id.prev);
      if (imageView != null)
      {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) this.findViewById(R.id.next);
      if (imageView != null)
      {
         imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
      if (imageView != null)
      {
         imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
      if (imageView != null)
      {
         imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView) this.findViewById(R.id.time_total);
      if (textView != null)
      {
         textView.setTextColor(this.accentColor);
      }
   }

   /**
    * Brings the controls in line with the service, handling three cases: no service, a service
    * playing another list, and a service playing this list. It looks up the seek bar again on each
    * call because onStop clears the cached one.
    */
   private void updateControls()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar == null)
      {
         return;
      }

      if (playerService != null)
      {
         if (isPlayingPlaylist())
         {
            // Seeking is enabled only for this list; duration and position are filled only once
            // the service reports the track as prepared.
            seekBar.setEnabled(true);

            if (playerService.isPrepared())
            {
               int duration = playerService.getDuration();
               seekBar.setMax(duration);
               // The title is replaced from the service only when none is cached, none was set or
               // it still says no_track, so an error text or a broadcast title survives.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
               {
                  String title = playerService.getNowPlayingText();
                  setTrackTitle(title);
               }

               int currentPosition = playerService.getCurrentPosition();
               String timeString;
               if (currentPosition != -1)
               {
                  seekBar.setProgress(currentPosition);
                  timeString = TimeFormatter.format(currentPosition);
               }
               else
               {
                  seekBar.setProgress(0);
                  timeString = "0:00";
               }
               setCurrentTime(timeString);

               // Duration is read again for the label; -1 means unknown and shows as 0:00.
               duration = playerService.getDuration();
               if (duration != -1)
               {
                  timeString = TimeFormatter.format(duration);
               }
               else
               {
                  timeString = "0:00";
               }
               setTotalTime(timeString);

               // Starts the poll when the service is already playing, since no Playing broadcast
               // may arrive for a track that was started earlier.
               if (playerService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }
            // Only drags by the user are acted on. They seek the service when it plays this list;
            // otherwise only the label follows the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if (fromUser && playerService != null)
                  {
                     if (isPlayingPlaylist())
                     {
                        playerService.seekTo(progress);
                     }

                     String timeString = TimeFormatter.format(progress);
                     setCurrentTime(timeString);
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
            });

            updatePlayPauseButtons(playerService.isPlaying());
         }
         else
         {
            // The service plays another list: everything shows the idle state and the blink stops.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopBlink();

            // Redrawn so no row still shows as the current or playing track.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
      else
      {
         // With no service at all, the controls show the same idle state.
         seekBar.setEnabled(false);
         seekBar.setProgress(0);

         updatePlayPauseButtons(false);

         setCurrentTime("0:00");
         setTotalTime("0:00");

         setTrackTitle(getString(R.string.no_track));

         stopBlink();

         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.notifyDataSetChanged();
         }
      }
   }

   // Shows the progress indicator on the refresh action, or remembers to do so once the menu exists.
   private void startRefreshProgress()
   {
      boolean startLater;
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         startLater = false;
      }
      else
      {
         startLater = true;
      }
      // The flag is true only when showing was deferred; onCreateOptionsMenu calls this again once
      // the item exists.
      progressActive = startLater;
   }

   private void stopRefreshProgress()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      // Cleared even without a menu item, so a deferred start is cancelled too.
      progressActive = false;
   }

   /**
    * Asks the playlist manager to write the list to the JSON file. The intent carries only the
    * file name, so the list itself goes through the manager's static setter, which must be called
    * before the service starts.
    */
   private void savePlaylist()
   {
      String curPlaylistFile = "Audio603956_playlist.json";
      Intent saveIntent = new Intent("com.mivorio.dev528355.app507036.Audio603956.PlaylistManager.action.SAVE",
            null, this, Audio603956_PlaylistManager.class);
      saveIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", curPlaylistFile);
      Audio603956_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * Does nothing without a time view; otherwise it stops the timer and leaves the label visible,
    * so a stop mid-blink never leaves the time hidden.
    */
   private void stopBlink()
   {
      if (blinker != null)
      {
         if (currentTimeView != null)
         {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Builds the share text for an item. Example: title "Song", album "A", no genre, year "1999"
    * gives "Song (A, 1999)", and a remote item gets " " plus its uri appended. An item without a
    * title uses its uri, and the result is always wrapped in the listening_to format.
    */
   private String describeItem(AudioItem item)
   {
      String title = "";
      if (item != null)
      {
         title = item.title;
         if (title != null && title.length() > 0)
         {
            String album = item.album;
            String genre = item.genre;
            String year = item.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasGenre = genre != null && genre.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasAlbum || hasGenre || hasYear)
            {
               StringBuilder sb = new StringBuilder();
               sb.append(title);
               sb.append(" (");
               if (hasAlbum)
               {
                  sb.append(album);
                  if (hasGenre)
                  {
                     sb.append(", ");
                     sb.append(genre);
                  }
                  if (hasYear)
                  {
                     sb.append(", ");
                     sb.append(year);
                  }
               }
               else if (hasGenre)
               {
                  sb.append(genre);
                  if (hasYear)
                  {
                     sb.append(", ");
                     sb.append(year);
                  }
               }
               else if (hasYear)
               {
                  sb.append(year);
               }
               sb.append(")");
               title = sb.toString();
            }

            if (item.isRemote())
            {
               if (title.length() > 0)
               {
                  title = title + " ";
               }
               title = title + item.uri;
            }
         }
         else
         {
            title = "";
            String loc = item.uri;
            if (loc != null && loc.length() > 0)
            {
               title = item.uri;
            }
         }
      }
      title = getString(R.string.listening_to, title);
      return title;
   }

   /**
    * Asks the playlist manager to load the saved JSON file, passing the greatest allowed age of
    * that file as an extra; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      String curPlaylistFile = "Audio603956_playlist.json";
      Intent loadIntent = new Intent("com.mivorio.dev528355.app507036.Audio603956.PlaylistManager.action.LOAD",
            null, this, Audio603956_PlaylistManager.class);
      loadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", curPlaylistFile);
      loadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
   }

   /**
    * Puts the playlist into the list, creating the adapter on the first call and swapping the list
    * afterwards. It then restores the scroll position and, once the service is bound, runs any
    * pending autoplay.
    */
   private void refreshList()
   {
      if (recyclerView == null)
      {
         return;
      }
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this,
                  this, this, playlist, R.layout.audio_list_row_audio603956));
      }
      else
      {
         PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (playlistAdapter != null)
         {
            playlistAdapter.setPlaylist(playlist);
         }
      }

      restoreListIndex();

      if (playlist != null)
      {
         if (playerService != null)
         {
            if (autoPlayTrack >= 0)
            {
               Playlist servicePlaylist = playerService.getPlaylist();
               boolean playlistMatches = playlist.isSamePlaylist(servicePlaylist);
               // && binds tighter than ||, so the track plays when the service is stopped, or
               // paused on another list; a service playing, or paused on this list, is left alone.
               // The autoplay index is dropped either way.
               if (playerService.isStopped() || playerService.isPaused() && !playlistMatches)
               {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
               Playlist servicePlaylist = playerService.getPlaylist();
               boolean playlistMatches = playlist.isSamePlaylist(servicePlaylist);
               if (playerService.isStopped() || playerService.isPaused() && !playlistMatches)
               {
                  playTrack(0);
               }
            }
            else
            {
               // Nothing pending: return before the flag reset below. Without a service nothing is
               // cleared, so onServiceConnected can still run the autoplay.
               return;
            }

            autoPlayPending = false;
         }
      }
   }

   /**
    * Mirrors the player's broadcasts onto the controls. Every broadcast is ignored while the
    * service plays a list other than this activity's.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!isPlayingPlaylist())
         {
            return;
         }
         if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action))
         {
            String state = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
            int playerType = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            // valueOf throws for a missing or unknown state name, so the service must send one of
            // the PlaybackState constant names.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

            switch (playbackState)
            {
               case Playing:
               {
                  // A full update is needed here to pick up the new duration and restart the
                  // position poll.
                  updateControls();
                  updatePlayPauseButtons(true);
                  stopBlink();
                  break;
               }
               case Paused:
               {
                  updatePlayPauseButtons(false);

                  if (blinker != null)
                  {
                     blinker.start();
                  }

                  break;
               }
               case Stopped:
               {
                  // onStop clears the cached seek bar, so it is looked up again when a stop
                  // arrives after a restart.
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTime("0:00");

                  updatePlayPauseButtons(false);

                  stopBlink();

                  // The title is blanked after a stop unless it already reads no_track.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }

                  break;
               }
               case Preparing:
               {
                  if (playerService != null)
                  {
                     setTrackTitle(playerService.getNowPlayingText());
                  }

                  // The pause button appears while preparing, so the user can interrupt a slow
                  // start.
                  updatePlayPauseButtons(true);

                  stopBlink();

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTime("0:00");

                  break;
               }
               default:
                  break;
            }
            // Every state change redraws the rows so the current row's marker follows the service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String title = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
            // An empty title becomes no_track. A non-empty one arriving while the service is
            // stopped blanks the title instead, matching the Stopped case above.
            if (title == null || title.length() == 0)
            {
               title = getString(R.string.no_track);
            }
            else
            {
               if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped)
               {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     title = "";
                  }
               }
            }
            setTrackTitle(title);
         }
         else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               int seekPosition = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
               // The position comes from the broadcast, with 0 when the extra is absent.
               seekBar.setProgress(seekPosition);
               String timeString = TimeFormatter.format(seekPosition);
               setCurrentTime(timeString);
            }
         }
         else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action))
         {
            String error = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
            if (error != null)
            {
               // Errors are shown in the title line, so they also become statusText and are saved
               // with the instance state.
               setTrackTitle(error);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Handles the playlist manager's outcomes: loaded or expanded lists are installed, a failed
    * load falls back to expanding, and an expand error stops the refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.mivorio.dev528355.app507036.Audio603956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // && binds tighter than ||: no service gives false, a service with no list or with
            // this same list gives true, and a service on another list gives false. It is computed
            // against the old list, before the swap below.
            boolean playingPlaylist = true;
            if (playerService == null || playerService.getPlaylist() != null &&
                  !playerService.getPlaylist().isSamePlaylist(playlist))
            {
               playingPlaylist = false;
            }

            // Modes are captured before the swap, so the loaded list takes the user's current
            // modes instead of the ones stored in the file.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist loadedList = Audio603956_PlaylistManager.getCurrentPlaylist();
            if (loadedList != null)
            {
               playlist = loadedList;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Hands the list over while keeping the service's current track; when the service
               // was already playing this list, it is set again below with the retry count reset.
               setPlaylistOnService(playlist);

               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // The loaded list is written back straight away, which saves the modes just
               // applied.
               savePlaylist();

               if (playingPlaylist)
               {
                  playerService.setPlaylist(playlist);
                  playerService.retryCount = 0;
               }

               updateControls();

               if (playerService != null)
               {
                  if (isPlayingPlaylist())
                  {
                     if (playerService.getState() == AudioService.PlaybackState.Paused)
                     {
                        if (blinker != null)
                        {
                           blinker.start();
                        }
                     }
                  }
               }
            }
         }
         else if ("com.mivorio.dev528355.app507036.Audio603956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No saved list could be used, so the list is expanded from the resource arrays.
            expandPlaylist();
         }
         else if ("com.mivorio.dev528355.app507036.Audio603956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same handling as a loaded list, without the save: the expand request already asks
            // the manager to save after expanding.
            boolean playingPlaylist = true;
            if (playerService == null || playerService.getPlaylist() != null &&
                  !playerService.getPlaylist().isSamePlaylist(playlist))
            {
               playingPlaylist = false;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist loadedList = Audio603956_PlaylistManager.getCurrentPlaylist();
            if (loadedList != null)
            {
               playlist = loadedList;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               setPlaylistOnService(playlist);

               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (playingPlaylist)
               {
                  playerService.setPlaylist(playlist);
                  playerService.retryCount = 0;
               }
            }
            // The spinner stops whether or not a list arrived.
            stopRefreshProgress();
         }
         else if ("com.mivorio.dev528355.app507036.Audio603956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.mivorio.dev528355.app507036.Audio603956.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusString = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               // valueOf throws for an unknown status name; only ERROR_EXPANDING has an effect
               // here.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
               switch (playlistStatus)
               {
                  case ERROR_EXPANDING:
                     stopRefreshProgress();
                     break;
                  default:
                     break;
               }
            }
         }
      }

      // Hands the new playlist to the service, keeping the service's current track selected.
      private void setPlaylistOnService(Playlist newPlaylist)
      {
         if (playerService == null)
         {
            return;
         }
         if (newPlaylist == null)
         {
            return;
         }

         Playlist servicePlaylist = playerService.getPlaylist();

         if (servicePlaylist != null)
         {
            // The static sync runs before the lists are compared.
            Playlist.sync();
            // When called from the receivers, the playlist field already holds newPlaylist. A
            // service list that matches it needs no index repair; one for a different playlist
            // stops the handover without changing the service.
            if (!servicePlaylist.matches(playlist))
            {
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
               {
                  return;
               }
               // The service list's own index is kept only while, in the new list, it points at the item
               // the service reports as current.
               int newServiceIndex = servicePlaylist.getCurrentIndex();
               // Example: the service list's index is 4, but item 4 of the new list differs from
               // the service's current item. The item is then looked up by identity and then by
               // uri; found at 6, the new list's index becomes 6, while a miss gives -1, which
               // fails isValidIndex and leaves the new list's own index.
               if (newServiceIndex == -1
                     || !AudioItem.areSame(newPlaylist.getItem(newServiceIndex), playerService.getCurrentItem()))
               {
                  AudioItem currentServiceItem = playerService.getCurrentItem();
                  if (currentServiceItem != null)
                  {
                     newServiceIndex = newPlaylist.indexOf(currentServiceItem);
                     if (newServiceIndex == -1)
                     {
                        newServiceIndex = newPlaylist.indexOfUri(currentServiceItem.uri);
                     }
                  }
                  else
                  {
                     newServiceIndex = -1;
                  }
               }
               if (newPlaylist.isValidIndex(newServiceIndex))
               {
                  newPlaylist.setCurrentIndex(newServiceIndex);
               }
            }

            // The service's playback state is copied so that saving the list records it.
            newPlaylist.playerState = playerService.getState();
         }

         // Reached when the service has no list or its list matches; the retry count is reset as
         // on every handover.
         playerService.setPlaylist(newPlaylist);
         playerService.retryCount = 0;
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
    * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
    * means none. The first play attempt clears it.
    */
   int autoPlayTrack = -1;

   /**
    * Starts a rebuild of the list from the four parallel resource arrays. An empty list carrying
    * name, source, modes and owner class is published through the manager's static setter, and the
    * intent carries the array ids and target file. The manager also saves the result and answers
    * with PLAYLIST_EXPANDED or ERROR, while the refresh spinner runs in the meantime.
    */
   private void expandPlaylist()
   {
      Intent expandIntent = new Intent("com.mivorio.dev528355.app507036.Audio603956.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio603956_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.name = "Audio603956/playlist_64";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClass = getClass().getName();
      Audio603956_PlaylistManager.setCurrentPlaylist(expander.build());
      expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603956_track_files);
      expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603956_track_titles);
      expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603956_track_descriptions);
      expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603956_track_types);
      expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603956_playlist.json");
      expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);
      startRefreshProgress();
   }

   private static String eventName()
   {
      // Yields "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * One preferences file holds both modes, under REPEAT_MODE and PLAYLIST_MODE.
    */
   private SharedPreferences getPrefs()
   {
      return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * The stored preference wins. Because readRepeatPref falls back to OFF when the key is missing,
    * the playlist, service and OFF fallbacks here only apply when no preferences object is
    * available.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode mode = readRepeatPref();
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.repeatMode;
         }
         else if (playerService != null)
         {
            mode = playerService.getRepeatMode();
         }
         else
         {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * Same order as getRepeatMode: preference first, SEQUENTIAL as its default, and the other
    * fallbacks only without preferences.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = readShufflePref();
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.shuffleMode;
         }
         else if (playerService != null)
         {
            mode = playerService.getShuffleMode();
         }
         else
         {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   private Playlist.RepeatMode readRepeatPref()
   {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         // valueOf throws if the stored text isn't a RepeatMode constant name.
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      return repeatMode;
   }

   private Playlist.ShuffleMode readShufflePref()
   {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         // valueOf throws if the stored text isn't a ShuffleMode constant name.
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      return shuffleMode;
   }

   /**
    * Applies a shuffle mode to the local list and the service's list, updates the indicator,
    * stores the mode and optionally shows a toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist = null;
      if (playerService != null)
      {
         servicePlaylist = playerService.getPlaylist();
      }
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            boolean recreate = true;
            if (playlist != null)
            {
               // The service list is shuffled only when its order differs from the freshly
               // shuffled local list. Example: after onServiceConnected both fields point at one
               // instance, the local shuffle already reordered it, hasSameOrder is true and it is
               // not shuffled a second time.
               recreate = !servicePlaylist.hasSameOrder(playlist);
            }
            if (recreate)
            {
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes synchronously, so a read straight after sees the new mode.
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0)
      {
         showToast(toastMessage);
      }
   }

   /**
    * Only SHUFFLE is highlighted, with the accent colour; SEQUENTIAL keeps the shuffle icon in the
    * dimmer tint.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode)
   {
      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator == null)
      {
         return;
      }

      android.content.res.Resources resources = getResources();
      int color = tintColor;
      switch (mode)
      {
         case SEQUENTIAL:
         {
            shuffleIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
            break;
         }
         case SHUFFLE:
         {
            color = accentColor;
            break;
         }
         default:
         {
            shuffleIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            return;
         }
      }
      shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
   }

   /**
    * Applies a repeat mode to the service and the local list, then updates the indicator,
    * preference and toast in the same way as setShuffleMode.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
   {
      if (playerService != null)
      {
         playerService.setRepeatMode(mode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0)
      {
         showToast(toastMessage);
      }
   }

   /**
    * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and ONE_TRACK end up tinted with the
    * accent colour and OFF with the dimmer tint, because the filter at the end replaces any set
    * earlier.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode)
   {
      ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicator == null)
      {
         return;
      }

      android.content.res.Resources resources = getResources();
      int color = tintColor;
      switch (mode)
      {
         case OFF:
         {
            repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
            break;
         }
         case ALL_TRACKS:
         {
            repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
            int attrColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            repeatIndicator.setColorFilter(attrColor);
            color = accentColor;
            break;
         }
         case ONE_TRACK:
         {
            repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = accentColor;
            break;
         }
         default:
         {
            repeatIndicator.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            return;
         }
      }

      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
   }

   /**
    * Stores the top row and the playlist's state and current index in this activity's own
    * preferences; it runs in onPause and before a refresh.
    */
   private void saveListState()
   {
      int topItem;

      if (layoutManager == null)
      {
         return;
      }

      topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, so the position falls back to the top.
      if (topItem == -1)
      {
         topItem = 0;
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putInt("listIndex", topItem);

            if (playlist != null)
            {
               editor.putString("playerState", playlist.playerState.name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }

            editor.commit();
         }
      }
   }

   /**
    * Scrolls back to the row stored by saveListState, or to row 0 when none was stored.
    */
   private void restoreListIndex()
   {
      int topItem;

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
         topItem = preferences.getInt("listIndex", 0);

         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(topItem);
         }
      }
   }

   /**
    * True only when the service is bound and plays the same list as this activity; most controls
    * and all AudioServiceReceiver updates depend on it.
    */
   private boolean isPlayingPlaylist()
   {
      if (playerService != null && playlist != null)
      {
         if (playlist.isSamePlaylist(playerService.getPlaylist()))
         {
            return true;
         }
      }
      return false;
   }

   // True when the cache service has a file for the given cache name on storage.
   boolean cachedFileExists(String fileName)
   {
      // Called from CacheSyncTask's background thread; a missing cache service or an empty name
      // counts as no file.
      return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
   }

   /**
    * Fills the dialog fields. With stream info the title becomes the item title, two line
    * separators and the current song, and the stream details list online status, listeners, peak,
    * maximum and bitrate, one per line. Artist, album and year are left empty on both paths, so
    * onPrepareDialog hides those rows.
    */
   private void showTrackInfo(AudioItem item, TrackInfo2 info)
   {
      String title = "";
      String artist = "";
      String album = "";
      String year = "";
      String shoutcastInfo = "";
      String description = "";

      // TrackInfo2.empty() counts as no metadata, the same as null.
      if (info != null && info != TrackInfo2.empty())
      {
         String lineSep = System.getProperty("line.separator");
         if (info.getSongTitle().length() > 0)
         {
            title = item.title + lineSep + lineSep + info.getSongTitle();
         }
         else
         {
            title = item.title;
         }
         StringBuilder sb = new StringBuilder();
         if (info.status != 0)
         {
            sb.append(getString(R.string.metadata_status_online));
         }
         else
         {
            sb.append(getString(R.string.metadata_status_offline));
         }
         sb.append(lineSep);
         sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
         sb.append(lineSep);
         sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
         sb.append(lineSep);
         sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
         sb.append(lineSep);
         sb.append(getString(R.string.metadata_bitrate, info.bitrate));

         shoutcastInfo = sb.toString();

         description = item.description;
      }
      else
      {
         title = item.title;
         shoutcastInfo = "";
         artist = "";
         album = "";
         year = "";
         description = item.description;
      }

      trackInfoTitle = title;
      trackInfoShoutcast = shoutcastInfo;
      trackInfoArtist = artist;
      trackInfoAlbum = album;
      trackInfoYear = year;
      trackInfoDescription = description;
   }

   /**
    * Clears the lookup state at once, then posts the UI work to the main thread. There the
    * progress dialog (3) is removed, the fields are filled and the info dialog (2) is shown from
    * its top.
    */
   void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo)
   {
      infoTask = null;
      gettingTrackItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(3);

               showTrackInfo(item, trackInfo);

               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);

               isNewError(item.uri);
            }
         });
      }
   }

   private boolean canWriteSettings()
   {
      // The runtime check exists from API 23; earlier versions grant settings writes at install,
      // so the method returns true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * Parks the request and asks the user. OK opens the system write-settings screen for this
    * package with request code 50, which onActivityResult handles; Cancel, any other button or
    * backing out clears the parked request.
    */
   private void requestWriteSettings(int assignType, int trackPos)
   {
      pendingRingtoneType = assignType;
      pendingTrackPos = trackPos;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_NEGATIVE:
                     {
                        pendingRingtoneType = -1;
                        pendingTrackPos = -1;
                        break;
                     }
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                        startActivityForResult(intent, 50);
                        break;
                     }
                     default:
                     {
                        pendingRingtoneType = -1;
                        pendingTrackPos = -1;
                     }
                  }
               }
            },
            new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingRingtoneType = -1;
                  pendingTrackPos = -1;
               }
            }
      );
   }

   /**
    * A device reporting PHONE_TYPE_NONE has no phone; without a TelephonyManager a phone is
    * assumed.
    */
   private boolean hasPhone()
   {
      boolean phone = true;
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null)
      {
         if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
         {
            phone = false;
         }
      }
      return phone;
   }

   /**
    * Checks external storage write permission before an assignment. The request code is the
    * assignment type (1, 2 or 3), so onRequestPermissionsResult can tell which sound to set.
    */
   private void requestRingtonePermission(final int assignType, int trackPos)
   {
      final String permission;
      pendingRingtoneType = assignType;
      pendingTrackPos = trackPos;
      permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      int permissionCheck = ContextCompat.checkSelfPermission(this,
            permission);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED)
      {
         // After an earlier refusal the reason is explained first; OK then requests with the
         // parked type as request code.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                           pendingRingtoneType = -1;
                           pendingTrackPos = -1;
                           break;
                        }
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           ActivityCompat.requestPermissions(Audio603956.this,
                                 new String[]{permission},
                                 pendingRingtoneType);
                           break;
                        }
                        default:
                        {
                           pendingRingtoneType = -1;
                           pendingTrackPos = -1;
                        }
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     pendingRingtoneType = -1;
                     pendingTrackPos = -1;
                  }
               }
            );
         }
         else
         {
            ActivityCompat.requestPermissions(this,
                  new String[]{permission},
                  assignType);
         }
      }
      else
      {
         // Permission already held: the type maps to the RingtoneManager constant, for example 2
         // to TYPE_NOTIFICATION, the sound is set at once and the parked request is cleared.
         switch (assignType)
         {
            case 1:
            {
               setRingtone(trackPos, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case 2:
            {
               setRingtone(trackPos, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case 3:
            {
               setRingtone(trackPos, RingtoneManager.TYPE_ALARM);
               break;
            }
            default:
               break;
         }
         pendingRingtoneType = -1;
         pendingTrackPos = -1;
      }
   }

   /**
    * Empty or null messages are ignored; the one toast is created lazily and reused.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * True only for a non-null value that differs from lastErrorHtml; null yields false.
    */
   private boolean isNewError(String error)
   {
      boolean isNewError = false;

      if (error != null)
      {
         if (!error.equals(lastErrorHtml))
         {
            isNewError = true;
         }
      }

      return isNewError;
   }

   /**
    * The label is looked up lazily and cached; onStop does not clear this cache.
    */
   private void setCurrentTime(String timeText)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView == null)
      {
         return;
      }

      currentTimeView.setText(timeText);
   }

   private void setTrackTitle(String title)
   {
      // statusText is recorded even when no view exists yet, so later checks and the saved state
      // still see the title.
      statusText = title;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView == null)
      {
         return;
      }

      trackTitleView.setText(title);
   }

   private void setTotalTime(String timeText)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView == null)
      {
         return;
      }

      totalTimeView.setText(timeText);
   }

   /**
    * The pause button shows only when the caller says playing and the service plays this list;
    * otherwise the play button shows. When both views exist, exactly one is visible.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      boolean showPause = false;
      if (isPlaying && isPlayingPlaylist())
      {
         showPause = true;
      }
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (showPause)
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
         if (showPause)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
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
   protected final String getActivityTitle()
   {
      return getString(R.string.Audio603956_activity_title);
   }

   @Override
   protected final boolean checkAccess()
   {
      // Passes the key "none" to the shared policy.
      return accessPolicy.isAllowed(this, "none");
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
      // Reloads the content ad into the same layout that onCreate fills.
      AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   /**
    * Sets up the controls and list, restores saved state, then decides how to get the playlist:
    * load it or build it while the manager is idle, or wait for the manager's broadcast while it
    * is busy. Services are bound later, in onStart.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setActivityTitle(R.string.Audio603956_activity_title);

      {
         ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
         if (viewStub != null)
         {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null)
            {
               viewStub.setVisibility(View.GONE);
            }
         }
      }

      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      ImageButton ibutton;
      ibutton = (ImageButton) findViewById(R.id.prev);
      if (ibutton != null)
      {
         ibutton.setOnClickListener(this);
      }
      ibutton = (ImageButton) findViewById(R.id.next);
      if (ibutton != null)
      {
         ibutton.setOnClickListener(this);
      }

      ibutton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (ibutton != null)
      {
         ibutton.setOnClickListener(this);
      }
      ibutton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (ibutton != null)
      {
         ibutton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Fixed size lets the RecyclerView skip relayout of itself when rows change.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Also true when a lookup was in flight at save time, so the reload below isn't served from
      // an old file while the info dialog comes back.
      boolean showingInfo = false;
      if (savedInstanceState != null)
      {
         showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = showingInfo;
         lastErrorHtml = savedInstanceState.getString("LastBad7Html");
         gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (gettingTrackItem != null)
         {
            showingInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         // Restored so the refresh spinner starts again once the menu is built.
         progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      // The intent is read only on a fresh start, so rotation doesn't replay the autoplay.
      if (intent != null && savedInstanceState == null)
      {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;

      // While the manager is idle the list is loaded or built here; while it is busy its broadcast
      // delivers the list later.
      if (!Audio603956_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio603956_track_types, R.array.Audio603956_track_files);

         if (playlistExpandable)
         {
            needRefreshAction = true;

            long maxAgeMillis;
            // 0 is passed while the track info dialog is being restored; otherwise 86400000 ms,
            // which is 24 × 60 × 60 × 1000, one day.
            if (showingTrackInfo || showingInfo)
            {
               maxAgeMillis = 0L;
            }
            else
            {
               maxAgeMillis = 86400000L;
            }
            loadPlaylist(maxAgeMillis);
         }
         else
         {
            // Lists that need no expanding are built directly from the four parallel arrays and
            // shown straight away.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.name = "Audio603956/playlist_64";
            Playlist.PlaylistExpander tracks = expander
                  .addTracks(this, R.array.Audio603956_track_files, R.array.Audio603956_track_titles,
                        R.array.Audio603956_track_descriptions,
                        R.array.Audio603956_track_types);
            tracks.source = Playlist.PlaylistSource.AUTOMATIC;
            tracks.shuffleMode = getShuffleMode();
            tracks.repeatMode = getRepeatMode();
            tracks.ownerClass = getClass().getName();
            playlist = tracks.build();

            refreshList();
         }
      }
      else
      {
         // On a fresh start the expandable flag is still computed, so the refresh action and
         // onStop's save behave as usual.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603956_track_types, R.array.Audio603956_track_files);
            needRefreshAction = playlistExpandable;
         }

         // An expansion already under way shows the spinner, which the PLAYLIST_EXPANDED or ERROR
         // broadcast stops.
         if (Audio603956_PlaylistManager.isExpanding(this))
         {
            startRefreshProgress();
         }
      }

      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      {
         LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
         AdLoader.load(this, adLayout);
      }

      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         rotation = display.getRotation();
      }

      // -1 takes the accent colour from the theme; the one-argument overload leaves
      // backgroundColor unchanged.
      applyColors(-1);
   }

   /**
    * Display rotation read in onCreate; -1 until then.
    */
   private int rotation = -1;

   /**
    * When returning to an expandable list, a list that was only expanded is expanded again and a
    * saved one is reloaded, with a maximum age of one day.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdLoader.reset();

         PlaylistStatus playlistStatus = Audio603956_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (playlistStatus == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   public void onStart()
   {
      super.onStart();

      playbackMode = PodcastPreferences.getPlayerType(this);

      // Binds with the START action and player type 0. bindRequested keeps a second bind from
      // being issued before the first connects.
      if (!serviceBound && !bindRequested)
      {
         bindRequested = true;
         Intent startIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START",
               null, this, AudioService.class);
         startIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
         bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
      }
      if (!cacheBound)
      {
         // bindService creates the cache service if needed; cacheConnection selects its files on
         // connect.
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }

      // Each receiver is registered only while its field is null, and onStop unregisters it and
      // clears the field, so start/stop cycles never register twice.
      if (audioReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioReceiver = new AudioServiceReceiver();

         if (audioReceiver != null)
         {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();

         if (ringtoneReceiver != null)
         {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603956.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev528355.app507036.Audio603956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev528355.app507036.Audio603956.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev528355.app507036.Audio603956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev528355.app507036.Audio603956.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();

         if (playlistReceiver != null)
         {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Usually runs before the service connects and so shows the idle state; onServiceConnected
      // runs it again.
      updateControls();
   }

   /**
    * Saves the list when it is expandable and the manager is idle, stops the cache pass, unbinds
    * both services and unregisters the receivers. Cached views are dropped and found again lazily.
    */
   @Override
   public void onStop()
   {
      super.onStop();

      if (playlistExpandable)
      {
         if (!Audio603956_PlaylistManager.isSavingOrExpanding(this))
         {
            savePlaylist();
         }
      }

      if (syncTask != null)
      {
         syncTask.cancel(true);
         syncTask = null;
      }

      if (serviceBound)
      {
         unbindService(serviceConnection);
         serviceBound = false;
         // Cleared so the next onStart binds again.
         bindRequested = false;
      }
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      if (audioReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      trackTitleView = null;
      seekBar = null;

      // Collapses the refresh action and clears any deferred start.
      stopRefreshProgress();
   }

   /**
    * Cancels an info lookup, stops the blink timer and drops the service reference before the base
    * class tears down.
    */
   @Override
   public void onDestroy()
   {
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      if (blinker != null)
      {
         blinker.stop();
      }
      gettingTrackItem = null;

      playerService = null;

      super.onDestroy();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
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

      // The list position is saved each time the activity leaves the foreground.
      saveListState();

      retained = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Handles the control buttons. Play hands this list to the service and starts it at the list's
    * current index (0 without a list). Pause and stop go straight to the service, and prev and
    * next go to the service only when it plays this list, otherwise moving the local cursor. The
    * shuffle button toggles and the repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
    */
   @Override
   public void onClick(View view)
   {
      if (view == null)
      {
         return;
      }
      int id = view.getId();
      if (id == R.id.play)
      {
         if (playerService != null)
         {
            playerService.setPlaylist(playlist);
            playerService.retryCount = 0;

            // The service names its own actions, so the intent targets whatever class the bound
            // instance is.
            Intent startIntent = new Intent(playerService.getPlayAction(),
                  null, this, playerService.getClass());
            startIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX",
                  playlist != null ?
                        playlist.getCurrentIndex() : 0);
            startIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            startService(startIntent);

            eventName();
            getString(R.string.Audio603956_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603956");

            return;
         }
      }
      else if (id == R.id.pause)
      {
         if (playerService != null)
         {
            Intent actionIntent = new Intent(playerService.getPauseAction(),
                  null, this, playerService.getClass());
            startService(actionIntent);

            return;
         }
      }
      else if (id == R.id.stop)
      {
         if (playerService != null)
         {
            Intent actionIntent = new Intent(playerService.getStopAction(),
                  null, this, playerService.getClass());
            startService(actionIntent);

            return;
         }
      }
      else if (id == R.id.prev)
      {
         if (isPlayingPlaylist())
         {
            Intent actionIntent = new Intent(playerService.getPreviousAction(),
                  null, this, playerService.getClass());
            startService(actionIntent);
            return;
         }
         else
         {
            // The service plays another list, so only this list's cursor moves and the rows redraw
            // to show it.
            if (playlist != null)
            {
               playlist.previous();

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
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
      else if (id == R.id.next)
      {
         if (isPlayingPlaylist())
         {
            Intent actionIntent = new Intent(playerService.getNextAction(),
                  null, this, playerService.getClass());
            startService(actionIntent);
            return;
         }
         else
         {
            if (playlist != null)
            {
               playlist.next(Playlist.AdvanceReason.MANUAL);

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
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
         Playlist.ShuffleMode shuffleMode = getShuffleMode();
         if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
         {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
         }
         else
         {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat)
      {
         Playlist.RepeatMode repeatMode = getRepeatMode();
         switch (repeatMode)
         {
            case OFF:
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            }
            case ALL_TRACKS:
            {
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            }
            case ONE_TRACK:
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            }
            default:
               break;
         }
      }
   }

   /**
    * Dialog 2 is the track info dialog, whose view is kept for onPrepareDialog and scroll saving.
    * Dialog 3 is the indeterminate progress dialog shown during a lookup.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         case 2:
         {
            // Inflated with no parent because the AlertDialog supplies its own container.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            Dialog dialog = new AlertDialog.Builder(this)
                  .setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {
                     @Override
                     public void onCancel(DialogInterface dialog)
                     {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            return dialog;
         }
         case 3:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Cancelling stops the lookup and removes the dialog, so it is built fresh next
                  // time.
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     gettingTrackItem = null;
                     removeDialog(3);
                  }
               }
            });
            return progressDialog;
         }
         default:
         {
            return super.onCreateDialog(id);
         }
      }
   }

   /**
    * The group id tells the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
    * item id carries the track index, which onContextItemSelected decodes. An invalid index adds
    * nothing.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
   {
      if (playlist == null || !playlist.isValidIndex(trackIndex))
      {
         return;
      }

      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null)
      {
         menu.setHeaderTitle(audioItem.title);

         final int infoGroup = 6;
         menu.add(infoGroup, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
      {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled)
      {
         // The ringtone entry is offered only on devices with a phone.
         if (hasPhone())
         {
            final int ringtoneGroup = 1;
            menu.add(ringtoneGroup, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
         }
      }

      if (notificationMenuEnabled)
      {
         final int notificationGroup = 2;
         menu.add(notificationGroup, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled)
      {
         final int alarmGroup = 3;
         menu.add(alarmGroup, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled)
      {
         final int shareGroup = 4;
         menu.add(shareGroup, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
      }

   }

   /**
    * Sends the item, its folder and the RingtoneManager type to SetRingtoneService after checks in
    * this order: external storage mounted, playlist present, valid item, not a live stream, and
    * for ringtones, a phone. Each failed check shows a toast instead.
    */
   private void setRingtone(int trackPos, int assignType)
   {
      // Is an SD card present? If not then there is no where to save it.
      if (!isSdCardMounted())
      {
         Toast.makeText(this,
               getString(R.string.unable_to_set_no_external_storage,
                     getRingtoneTypeName(assignType)),
               Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist == null)
      {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      AudioItem audioItem = null;
      if (playlist.isValidIndex(trackPos))
      {
         audioItem = playlist.getItem(trackPos);
      }
      if (audioItem == null)
      {
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         return;
      }

      AudioItem selectedItem = audioItem;

      if (!selectedItem.type.isLiveStream())
      {
         if (hasPhone() || assignType != RingtoneManager.TYPE_RINGTONE)
         {
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", selectedItem);
            setRingtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", assignType);
            startService(setRingtoneIntent);
         }
         else
         {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this,
               getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(assignType)),
               Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Only the three RingtoneManager types are accepted; any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int assignType)
   {
      int messageId;
      switch (assignType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            messageId = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            messageId = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            messageId = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + assignType);
      }
      return getString(messageId);
   }

   private static boolean isSdCardMounted()
   {
      String sdState = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(sdState);
   }

   /**
    * One listener handles both buttons and tells them apart by the which argument; backing out
    * goes to the cancel listener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   /**
    * Request codes 1 to 3 are the assignment types chosen in requestRingtonePermission. Empty or
    * refused results set nothing, and the parked request is cleared for every code, including
    * those passed to the base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
         {
            if (grantResults.length > 0)
            {
               if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
               {
                  setRingtone(pendingTrackPos, RingtoneManager.TYPE_RINGTONE);
               }
            }
            break;
         }
         case 2:
         {
            if (grantResults.length > 0)
            {
               if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
               {
                  setRingtone(pendingTrackPos, RingtoneManager.TYPE_NOTIFICATION);
               }
            }
            break;
         }
         case 3:
         {
            if (grantResults.length > 0)
            {
               if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
               {
                  setRingtone(pendingTrackPos, RingtoneManager.TYPE_ALARM);
               }
            }
            break;
         }
         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }

      pendingRingtoneType = -1;
      pendingTrackPos = -1;
   }

   /**
    * Code 50 returns from the write-settings screen. The result code is ignored and the permission
    * is checked directly; when granted, the parked request moves on to the storage permission
    * step.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case 50:
         {
            if (canWriteSettings())
            {
               if (pendingRingtoneType != -1 && pendingTrackPos != -1)
               {
                  requestRingtonePermission(pendingRingtoneType, pendingTrackPos);
               }
            }
            else
            {
               pendingRingtoneType = -1;
               pendingTrackPos = -1;
            }
            break;
         }
         default:
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Decodes a context item: the group selects the action and the item id is the track index.
    * Example: choosing the notification entry on row 5 arrives as group 2, id 5, and goes to
    * requestRingtonePermission(2, 5), or to requestWriteSettings first when settings can't be
    * written.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      int intId = menuItem.getItemId();
      // -1 marks an item without a track index, which the base class handles.
      if (intId == -1)
      {
         return super.onContextItemSelected(menuItem);
      }

      Intent i;

      int trackPos = intId;

      switch (menuItem.getGroupId())
      {
         case 1:
         {
            if (ringtoneMenuEnabled)
            {
               if (canWriteSettings())
               {
                  requestRingtonePermission(1, trackPos);
               }
               else
               {
                  requestWriteSettings(1, trackPos);
               }
            }
            return true;
         }
         case 2:
         {
            if (notificationMenuEnabled)
            {
               if (canWriteSettings())
               {
                  requestRingtonePermission(2, trackPos);
               }
               else
               {
                  requestWriteSettings(2, trackPos);
               }
            }
            return true;
         }

         case 3:
         {
            if (alarmMenuEnabled)
            {
               if (canWriteSettings())
               {
                  requestRingtonePermission(3, trackPos);
               }
               else
               {
                  requestWriteSettings(3, trackPos);
               }
            }
            return true;
         }

         case 4:
         {
            if (shareMenuEnabled)
            {
               i = null;

               if (playlist == null)
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               else
               {
                  AudioItem item = playlist.getItem(trackPos);
                  if (item != null)
                  {
                     // The share text comes from describeItem, and a label from TrackLabels is
                     // used if it comes back empty.
                     String played = describeItem(item);
                     if (played.length() == 0)
                     {
                        played = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                     }
                     i = new Intent(Intent.ACTION_SEND);
                     i.setType("text/plain");
                     i.putExtra(Intent.EXTRA_TEXT, played);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }

               if (i != null)
               {
                  startActivity(i);
               }
            }
            return true;
         }

         // Only records the item and shows the progress dialog; onPrepareDialog starts the actual
         // lookup.
         case 6:
         {
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(trackPos);
               if (item != null)
               {
                  gettingTrackItem = item;
                  showDialog(3);
               }
            }
            return true;
         }
         // Download-then-play: a play intent for the service is wrapped in a PendingIntent that
         // the cache service fires once the file is ready. It also carries a pending load intent
         // for the playlist file, so the list can be reloaded when play starts.
         case 11:
         {
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(trackPos);
               if (item != null)
               {
                  if (item.isCacheable())
                  {
                     if (!item.type.isLiveStream())
                     {
                        // Each PendingIntent gets a fresh request code; PendingIntents whose
                        // intents differ only in extras and share a request code resolve to the
                        // same one, so tracks would overwrite each other.
                        int pendingIntentId = IdGenerator.next();
                        Playlist playingPlaylist = playlist;
                        String activityTitle = item.title;
                        Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY",
                              null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackPos);
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        if (playingPlaylist != null)
                        {
                           intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", playingPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                              Audio603956_PlaylistManager.getActionPrefix());
                        if (activityTitle != null && !activityTitle.isEmpty())
                        {
                           intent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", activityTitle);
                        }
                        Intent loadIntent = Audio603956_PlaylistManager.createLoadIntent(this, "Audio603956_playlist.json");
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                              PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
                        if (pendingPlayIntent != null)
                        {
                           // The bound cache service is called directly; otherwise the request
                           // goes through an intent with the same play-when-done PendingIntent.
                           if (cacheService != null)
                           {
                              cacheService.download(item.uri, false, true, pendingPlayIntent);
                           }
                           else
                           {
                              i = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                              i.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", item.uri);
                              i.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                              i.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", pendingPlayIntent);

                              startService(i);
                           }

                           eventName();
                           getString(R.string.Audio603956_activity_title);
                           Analytics.logEvent("Audio", "Play", "Audio603956");
                        }
                        else
                        {
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                     }
                  }
               }
            }
            return true;
         }
         case 12:
         {
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(trackPos);
               if (item != null)
               {
                  // Download without playing; live streams and items that can't be cached are
                  // skipped.
                  if (item.isCacheable() && !item.type.isLiveStream())
                  {
                     if (cacheService != null)
                     {
                        cacheService.startDownload(item.uri);
                     }
                     else
                     {
                        i = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", item.uri);
                        i.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                        startService(i);
                     }
                  }
               }
            }
            return true;
         }
         case 13:
         {
            if (playlist != null)
            {
               if (cacheService != null)
               {
                  AudioItem item = playlist.getItem(trackPos);
                  if (item != null)
                  {
                     cacheService.cancelDownload(item.uri);
                  }
               }
            }
            return true;
         }

         // Both groups play the chosen row.
         case 14:
         case 15:
         {
            playTrack(trackPos);
            eventName();
            getString(R.string.Audio603956_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603956");
            return true;
         }

         // Pause acts only when the row is the service's current track in this list; auto resume
         // is turned off so the pause sticks.
         case 16:
         {
            boolean isCurrent = false;
            if (playerService != null)
            {
               if (playlist != null)
               {
                  if (playlist.isSamePlaylist(playerService.getPlaylist()))
                  {
                     isCurrent = playlist.isCurrentIndex(trackPos);
                  }
               }
            }
            if (isCurrent)
            {
               playerService.retryCount = 0;

               playerService.setAutoResume(false);

               i = new Intent(playerService.getPauseAction(),
                     null, this, playerService.getClass());
               startService(i);
            }
            return true;
         }

         case 17:
         {
            boolean isCurrent = false;
            if (playerService != null)
            {
               if (playlist != null)
               {
                  if (playlist.isSamePlaylist(playerService.getPlaylist()))
                  {
                     isCurrent = playlist.isCurrentIndex(trackPos);
                  }
               }
            }
            if (isCurrent)
            {
               playerService.retryCount = 0;

               playerService.setAutoResume(false);

               i = new Intent(playerService.getStopAction(),
                     null, this, playerService.getClass());
               startService(i);
            }
            return true;
         }

         // Rewind to the start: the current track is seeked to 0 and its cached position reset,
         // while any other row only has its cached position reset, which needs the cache service.
         case 18:
         {
            boolean refreshList = false;

            boolean isCurrent = false;
            if (playerService != null && playlist != null)
            {
               if (playlist.isSamePlaylist(playerService.getPlaylist()))
               {
                  isCurrent = playlist.isCurrentIndex(trackPos);
               }
               if (isCurrent)
               {
                  playerService.retryCount = 0;

                  playerService.setAutoResume(false);
                  playerService.seekTo(0);

                  if (cacheService != null)
                  {
                     String uri = playlist.getUri(trackPos);
                     cacheService.setPosition(uri, 0);
                  }

                  refreshList = true;
               }
               else
               {
                  if (cacheService != null)
                  {
                     String uri = playlist.getUri(trackPos);
                     cacheService.setPosition(uri, 0);

                     refreshList = true;
                  }
               }
               if (refreshList)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            return true;
         }

         case 19:
         {
            AudioItem item = null;
            if (playlist != null)
            {
               item = playlist.getItem(trackPos);
               if (item != null)
               {
                  // Without a bound cache service the delete goes through a service intent.
                  if (cacheService == null)
                  {
                     i = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE",
                           null, getApplicationContext(), AudioCacheService.class);
                     i.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", item.uri);
                     startService(i);
                  }
                  else
                  {
                     cacheService.deleteCacheEntry(item.uri);
                  }
               }
            }
            return true;
         }
         default:
            break;
      }
      return super.onContextItemSelected(menuItem);
   }

   @Override
   public final void onItemClick(int position)
   {
      // Negative positions are ignored; RecyclerView reports -1 (NO_POSITION) for a row that is
      // gone.
      if (position < 0)
      {
         return;
      }
      playTrack(position);
      eventName();
      getString(R.string.Audio603956_activity_title);
      Analytics.logEvent("Audio", "Play", "Audio603956");
   }

   /**
    * Sets the list's current index, then plays only when the adapter returns an item and the
    * service exists. The service gets this list and a play intent with the index; with no service
    * nothing plays.
    */
   private void playTrack(int trackIndex)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem audioItem = null;
      if (adapter != null)
      {
         audioItem = adapter.getItem(trackIndex);
      }

      if (audioItem != null)
      {
         if (playerService != null)
         {
            playerService.setPlaylist(playlist);
            playerService.retryCount = 0;

            playerService.setAutoResume(false);

            Intent startIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            startIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);

            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // When not yet bound, the same start intent is used to bind; otherwise the controls
            // update at once.
            if (!serviceBound)
            {
               bindRequested = true;
               bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
               updateControls();
            }
         }
      }
   }

   /**
    * Dialog 2 is filled from the track info fields every time it is shown; dialog 3 starts the
    * lookup for gettingTrackItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case 2:
            if (!showingTrackInfo || trackInfoView == null)
            {
               break;
            }
            TextView textView;
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
               // An empty title shows track_has_no_title instead of a blank line.
               textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                     trackInfoTitle : getString(R.string.track_has_no_title));
            }

            {
               View heading = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               // Each optional section below hides its heading, rule and text together when its
               // field is empty.
               if (trackInfoArtist != null && trackInfoArtist.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }
            }

            {
               View heading = trackInfoView.findViewById(R.id.album_heading);
               View line = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }
            }

            {
               View heading = trackInfoView.findViewById(R.id.year_heading);
               View line = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }
            }

            {
               View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View line = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }
            }

            {
               final ScrollView scrollView;
               View heading = trackInfoView.findViewById(R.id.description_heading);
               View line = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0)
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.VISIBLE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (textView != null)
                  {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);

                     scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null)
                     {
                        // Posted so the scroll runs after the dialog has laid out its text;
                        // scrolling earlier would have no height to move into.
                        scrollView.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else
               {
                  if (heading != null)
                  {
                     heading.setVisibility(View.GONE);
                  }
                  if (line != null)
                  {
                     line.setVisibility(View.GONE);
                  }
                  if (textView != null)
                  {
                     textView.setVisibility(View.GONE);
                  }
               }
            }

            break;

         case 3:
            final AudioItem item = gettingTrackItem;
            // No item to look up, for example after a restore without one: a failure toast is
            // posted.
            if (item == null)
            {
               if (handler != null)
               {
                  handler.post(new Audio603956TrackInfoFailureToast(this));
               }
            }
            else
            {
               if (item.type.isLiveStream())
               {
                  // A live stream whose uri equals lastErrorHtml, or that has no uri, skips the
                  // network and shows the dialog with TrackInfo2.empty(), which counts as no
                  // metadata.
                  if (!isNewError(item.uri))
                  {
                     showTrackInfoDialog(item, TrackInfo2.empty());
                  }
                  else
                  {

                     gettingTrackItem = item;

                     StreamInfoTask.ResultListener streamListener = new Audio603956StreamInfoListener(this, item);
                     StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);

                     infoTask = streamInfoTask;

                     streamInfoTask.execute(new String[]{item.uri});
                  }
               }
               else
               {
                  gettingTrackItem = item;

                  TrackInfoListener fileListener = new TrackInfoListener()
                  {
                     @Override
                     public void onTrackInfo(TrackInfo info)
                     {
                        // A file's tags are no stream info: the dialog shows the item's title and
                        // description, as for a file it can't read.
                        showTrackInfoDialog(item, null);
                     }
                  };
                  if (item.isAsset())
                  {
                     AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
                     infoTask = assetInfoTask;
                     try
                     {
                        String assetFilename = item.uri;
                        // Assets are opened relative to the playlist's folder. Example: folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                        {
                           assetFilename = folder + "/" + assetFilename;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
                     }
                     catch (IOException e)
                     {
                        e.printStackTrace();
                        infoTask = null;
                        gettingTrackItem = null;
                        if (handler != null)
                        {
                           handler.post(new Audio603956FallbackTrackInfoRunnable(this, item));
                        }
                     }
                  }
                  else
                  {
                     FileInfoTask fileInfoTask = new FileInfoTask(fileListener);

                     infoTask = fileInfoTask;

                     fileInfoTask.execute(new String[]{item.uri});
                  }
               }
            }
            break;

         default:
            break;
      }
   }

   /**
    * Pins the share action when enabled and keeps the refresh action only when the list can be
    * refreshed, starting a spinner that was asked for before the menu existed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareActionEnabled)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressActive)
         {
            startRefreshProgress();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      // The base class finishes the menu with the same inflater.
      return super.createOptionsMenu(inflater, menu);
   }

   /**
    * Handles the menu actions. Refresh saves the list position and expands the list again. The
    * repeat entries act only when a playlist exists.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean itemHandled = false;

      Intent i;
      switch (item.getItemId())
      {
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            itemHandled = true;

            break;
         }

         case R.id.refresh:
         {
            saveListState();

            expandPlaylist();

            eventName();
            getString(R.string.Audio603956_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio603956");

            itemHandled = true;

            break;
         }

         case R.id.share:
         {
            // Share text: with a prepared service it is the now-playing text (skipped when it
            // reads no_track) plus the uri of a remote item; otherwise it is describeItem for this
            // list's current item, and a TrackLabels label when both give nothing.
            String trackTitle = "";

            if (playerService != null && playerService.isPrepared())
            {
               String title = playerService.getNowPlayingText();
               if (title != null && title.length() > 0)
               {
                  if (!title.equals(getString(R.string.no_track)))
                  {
                     trackTitle = getString(R.string.listening_to, title);
                  }
               }

               AudioItem audioItem = playerService.getCurrentItem();
               if (audioItem != null && audioItem.isRemote())
               {
                  if (trackTitle.length() > 0)
                  {
                     trackTitle = trackTitle + " ";
                  }
                  trackTitle = trackTitle + audioItem.uri;
               }
            }
            else if (playlist != null)
            {
               if (playlist.getCurrentIndex() != -1)
               {
                  trackTitle = describeItem(playlist.getCurrentItem());
               }
            }
            if (trackTitle.length() == 0)
            {
               trackTitle = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
            }
            i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, trackTitle);
            startActivity(i);
            itemHandled = true;
            break;
         }

         case R.id.stop:
         {
            if (playerService != null)
            {
               i = new Intent(playerService.getStopAction(),
                     null, this, playerService.getClass());
               startService(i);
            }
            itemHandled = true;
            break;
         }

         case R.id.shuffle_mode_off:
         {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);

            break;
         }
         case R.id.shuffle_mode_on:
         {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);

            break;
         }
         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
               itemHandled = true;
            }
            break;
         }

         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
               itemHandled = true;
            }
            break;
         }

         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
               itemHandled = true;
            }
            break;
         }

         default:
            break;
      }

      return itemHandled || super.onOptionsItemSelected(item);
   }

   /**
    * Checks the radio entry matching the current modes each time the menu opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(android.view.Menu menu)
   {
      android.view.MenuItem menuItem;
      menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null)
      {
         android.view.SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null)
         {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Defaults to "on" and is switched to "off" only for SEQUENTIAL.
            int checkId = R.id.shuffle_mode_on;
            switch (shuffleMode)
            {
               case SEQUENTIAL:
                  checkId = R.id.shuffle_mode_off;
               default:
                  break;
            }
            menuItem = subMenu.findItem(checkId);
            if (menuItem != null)
            {
               menuItem.setChecked(true);
            }
         }
      }

      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null)
      {
         android.view.SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Defaults to "off"; ONE_TRACK and ALL_TRACKS select their own entries.
            int checkId = R.id.repeat_mode_off;
            switch (repeatMode)
            {
               case ONE_TRACK:
                  checkId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  checkId = R.id.repeat_mode_all;
                  break;

               default:
                  break;
            }
            menuItem = subMenu.findItem(checkId);
            if (menuItem != null)
            {
               menuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Saves the info dialog fields, the lookup in flight, the spinner and refresh flags and the
    * title, so onCreate can rebuild them.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (gettingTrackItem != null)
      {
         outState.putParcelable("GettingTrackInfo", gettingTrackItem);
      }
      outState.putString("LastBad7Html", lastErrorHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog only while it is showing; otherwise the
      // last value is not saved again.
      if (showingTrackInfo)
      {
         if (trackInfoView != null)
         {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
               trackInfoScrollY = scrollView.getScrollY();

               outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", progressActive);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Called by the track-info fallback (Audio603956FallbackTrackInfoRunnable)
    * once the lookup has ended: the finished task is
    * dropped so cancelling has nothing left to stop.
    */
   void resetTrackInfo()
   {
      infoTask = null;
   }

   /**
    * The lookup's item is used up and a new dialog starts at the top.
    */
   void prepareTrackInfoDialog()
   {
      gettingTrackItem = null;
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
