/*
 * Runs a playlist screen that hands audio tracks to a bound playback service and keeps the
 * on-screen controls in step with that service. onCreate either builds the playlist from four
 * parallel resource arrays or asks a separate playlist-manager service to load or expand it; the
 * result comes back as local broadcasts handled by PlaylistManagerReceiver. onStart binds the
 * playback and cache services and registers the broadcast receivers, and onStop undoes all of it,
 * so every service field and receiver is valid only between those two calls. Commands go to the
 * playback service as intents. State, position and title changes come back through
 * AudioServiceReceiver and are drawn by refreshPlaybackUi. Context-menu actions cover track info
 * dialogs, cache downloads and a multi-step permission chain for setting a track as ringtone,
 * notification or alarm sound.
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
 * Acts as click target for the player buttons and as the adapter's row-click and context-menu
 * listener, so every row and control callback returns here. The fields below are shared by the
 * lifecycle methods, the service callbacks and the receivers, and many of them are null outside
 * onStart to onStop.
 */
public class Audio603915 extends MivorioActivity implements
            View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
   /**
    * Request codes for the three sound targets. The same value is stored in pendingRequestCode,
    * passed to requestPermissions and switched on in onRequestPermissionsResult to choose the
    * RingtoneManager type, so the three values must stay distinct.
    */
   private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
   private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
   private static final int SET_ALARM_PERMISSION_REQUEST = 3;
   /**
    * Request code for the system write-settings screen; onActivityResult matches it before
    * resuming the stored ringtone request.
    */
   private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

   /**
    * Dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog;
    * DLG_GETTING_INFO is the spinner shown while metadata is read, and DLG_TRACK_INFO is the
    * result dialog.
    */
   private static final int DLG_TRACK_INFO = 2;
   private static final int DLG_GETTING_INFO = 3;

   /**
    * Context-menu group ids. Each menu entry's item id is the playlist position and its group id
    * selects the branch in onContextItemSelected, so a group id must not be reused for two
    * actions.
    */
   private static final int MENU_GROUP_RINGTONE = 1;
   private static final int MENU_GROUP_NOTIFICATION = 2;
   private static final int MENU_GROUP_ALARM = 3;
   private static final int MENU_GROUP_SHARE = 4;
   private static final int MENU_GROUP_TRACK_INFO = 6;
   private static final int MENU_GROUP_PLAY_CACHED = 11;
   private static final int MENU_GROUP_DOWNLOAD = 12;
   private static final int MENU_GROUP_DELETE_DOWNLOAD = 13;
   private static final int MENU_GROUP_PLAY = 14;
   private static final int MENU_GROUP_RESUME = 15;
   private static final int MENU_GROUP_PAUSE = 16;
   private static final int MENU_GROUP_STOP = 17;
   private static final int MENU_GROUP_RESTART = 18;
   private static final int MENU_GROUP_DELETE_STREAM = 19;

   /**
    * 24 * 60 * 60 * 1000 = 86,400,000 ms. It is passed as the maximum age when asking the playlist
    * manager to load the saved playlist.
    */
   private static final long DAY_IN_MILLISECS = 86400000L;

   private static boolean enabled = true;

   /**
    * Static, so all instances of this activity share one policy object; checkAccess asks it with
    * the fixed key "none".
    */
   private static MivorioActivity.AccessPolicy accessPolicy = new MivorioActivity.AccessPolicy();

   private int backgroundColor;
   /**
    * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
    * instance state and compared with the no_track string to decide whether a new title may
    * replace it.
    */
   private String statusText;
   /**
    * Set in onServiceConnected and cleared in onDestroy. Between those it may belong to a service
    * playing another screen's playlist, which is why most callers also check
    * isPlayingCurrentPlaylist.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * True from cache-service connection until onStop unbinds or the connection drops; onStart
    * binds again only while this is false.
    */
   private boolean cacheBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Cancelled and cleared in onStop.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Root of the inflated track-info dialog, kept so onPrepareDialog can fill it and
    * onSaveInstanceState can read its scroll position.
    */
   private View trackInfoView;
   /**
    * Scroll offset of the track-info dialog. It is saved across recreation and reapplied after
    * layout in onPrepareDialog; a new lookup resets it to 0.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose metadata lookup is in progress. It is saved as a parcelable so a recreated
    * activity can start the lookup again, and it is cleared when the lookup ends or is cancelled.
    */
   AudioItem pendingItem;
   /**
    * Running metadata task. The progress dialog's cancel listener and onDestroy cancel it, and it
    * is cleared once a result is shown.
    */
   TrackInfoTask pendingTrackTask;
   /**
    * Stream URL that hasNewHtml refuses. It is volatile because lookup callbacks may touch it off
    * the main thread; it survives recreation through instance state.
    */
   volatile String lastBadHtml;
   /**
    * True when the playlist comes from the playlist-manager service rather than from the resource
    * arrays; onStop and onRestart save, reload or re-expand only in that case.
    */
   private boolean playlistExpandable;
   /**
    * When true and no explicit track was requested, the first track is played once the service and
    * playlist are both ready; it is cleared after one use.
    */
   private boolean autoPlayPending;
   private boolean retainingInstance;
   /**
    * Passed to TrackLabels.getLabel to build fallback share text when no description is available.
    */
   int currentIndex = -1;
   /**
    * Colour defaults used until applyThemeColors replaces them; accent tints the main controls,
    * secondary tints the shuffle and repeat indicators when they are off.
    */
   private int accentColor = 0xDFFFFFFF;
   private int secondaryColor = 0xDFFFFFFF;
   private Playlist playlist;
   /**
    * bindRequested is set as soon as bindService is called and audioServiceBoundFlag only once the
    * connection arrives. Together they stop onStart and playTrack from binding a second time while
    * a bind is still pending.
    */
   private boolean audioServiceBoundFlag = false;
   private boolean bindRequested = false;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * True while the track-info dialog should be visible; saved across recreation, and cleared by
    * the dialog's OK and cancel handlers.
    */
   boolean showingTrackInfo;
   /**
    * The refresh action item, present only when needRefreshAction kept it in the menu; null means
    * the spinner cannot be shown yet.
    */
   private MenuItem refreshItem;
   /**
    * Remembers that the refresh spinner should be running while the menu item does not exist yet;
    * onCreateOptionsMenu starts it once the item is created.
    */
   private boolean refreshSpinning;
   private boolean needRefreshAction;
   private TrackInfoLoader infoTask;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareContextAllowed = true;
   private boolean shareMenuAllowed = true;
   /**
    * -1 means no permission flow is in progress; otherwise this holds the request code and
    * pendingItemIndex holds the playlist position to use once permission arrives.
    */
   private int pendingRequestCode = -1; // SET_*_PERMISSION_REQUEST
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
   private boolean timeBlinkVisible = false;
   /**
    * Created with the activity on the main thread, so everything posted to it runs on the UI
    * thread even when the caller is a background callback.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is used by
    * whichever of onServiceConnected or refreshList first has both service and playlist, then
    * reset to -1.
    */
   private int autoPlayTrack = -1;

   /**
    * Handles local broadcasts from the playback service. Anything sent while the service plays a
    * playlist other than this activity's is ignored, so another screen's playback never drives
    * these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent msg)
      {
         String action = msg.getAction();

         if (!isPlayingCurrentPlaylist())
         {
            // No match, current playlist changed from the time service started
            //  playing this list to the time this broadcast was received
            return;
         }

         if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action))
         {
            String stateName = msg.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
            int playerTypeId = msg.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);

            // Enum valueOf throws if the extra is missing or names no PlaybackState constant, so
            // the sender must always include a valid state name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
            
            switch(state)
            {
            // While preparing, the pause button is shown so the user can interrupt loading, any
            // paused blink is stopped and the position resets to zero.
            case Preparing:
            {
               if (audioService != null)
                  setTrackTitle(audioService.getNowPlayingText());
               
               updatePlayPauseButtons(true);
               stopTimeBlink();

               if (seekBar != null)
                  seekBar.setProgress(0);
               
               setCurrentTime("0:00");
                  
               break;
            }
            case Stopped:
            {
               // seekBar is nulled in onStop, so it is looked up again here in case a broadcast
               // arrives before refreshPlaybackUi runs.
               if (seekBar == null)
                  seekBar = (SeekBar)findViewById(R.id.seekbar);
               
               if (seekBar != null)
               {
                  seekBar.setProgress(0);
               }
               
               setCurrentTime( "0:00" );
                  
               updatePlayPauseButtons(false);
               stopTimeBlink();
                 
               // Blanks the title only when it does not already show the no_track text, so that
               // message stays in place after a stop.
               if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  setTrackTitle(""); 

               break;
            }
            case Playing:
               // refreshPlaybackUi reloads duration, position and title from the service and
               // schedules the once-a-second position poll; the buttons are then set for playing.
               refreshPlaybackUi();
               updatePlayPauseButtons(true);
               stopTimeBlink();
               break;
            case Paused:
               // Blink the time while paused
               updatePlayPauseButtons(false);
               // The blinker toggles the current-time label on each tick until stopTimeBlink is
               // called by the next Preparing, Stopped or Playing state.
               if (timeBlinker != null)
                  timeBlinker.start();
               break;
            default:
               break;
            }
           
            // Rows are rebound after every state change; recyclerView is assumed non-null because
            // onCreate sets it without a check.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
               
         } // If player state changed..

         else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // The position is in the same units as the duration given to seekBar.setMax in
               // refreshPlaybackUi, so it can go straight into setProgress.
               int position = msg.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
               
               seekBar.setProgress(position);

               setCurrentTime( TimeFormatter.format(position) );
            }
         }
         
         else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String title = msg.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
            
            // An empty or missing text becomes the no_track string. A non-empty text that arrives
            // while the service is stopped is replaced by an empty title when the label does not
            // already show no_track, so a stopped player does not show a track name.
            if (title == null || title.length() == 0)
               title = getString(R.string.no_track);
            else if (audioService != null &&
                  audioService.getState() == AudioService.PlaybackState.Stopped &&
                     statusText != null && !statusText.equals(getString(R.string.no_track)))
               title = ""; // Playback has stopped, keep the no_track text 

            setTrackTitle(title);
         }

         else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action))
         {
         }

         else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action))
         {
            // A missing message leaves the title unchanged.
            String message = msg.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");

            if (message != null)
               setTrackTitle(message);
         }
      }
   } // AudioServiceReceiver

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent msg)
      {
      } // onReceive
   } // AudioCacheServiceReceiver

   
   /**
    * Connection callback for the playback service. On connect it decides which side's playlist
    * wins, runs any pending autoplay and refreshes the controls; on disconnect it only clears the
    * bound flag.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         // The binder exposes the service through serviceReference; the result is tested for null
         // below before the playlist work.
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

         // Connection to audioService bound. Refresh UI in case it was showing before
         audioServiceBoundFlag = true;
         refreshPlaybackUi();
         if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            if (timeBlinker != null)
               timeBlinker.start();

         // Three cases. If the service has no tracks, it receives this activity's list. If it
         // holds the same playlist, this activity adopts the service's copy so both share one
         // current index and order. If it holds a different playlist, that list keeps playing
         // untouched.
         if (playlist != null && audioService != null)
         {
            Playlist existingList = audioService.getPlaylist();
            if (existingList == null || existingList.size() == 0)
            {
               // Audio service has nothing set yet. Load the ones discovered during this activity
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               audioService.setAutoResume(false);
            }
            else if (playlist.isSamePlaylist(existingList))
            {
               // Same playlist: adopt the service's copy
               playlist = existingList;
               audioService.retryCount = 0;
               audioService.setAutoResume(false);
               
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null)
                  adapter.setPlaylist(existingList);
            }

            // An explicit track from the launch intent takes priority over autoPlayPending. Both
            // are reset so a later reconnect does not start playback again.
            if (autoPlayTrack >= 0)
            {
               // Auto-play the track requested by the launching intent
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               // Autoplay what we have
               playTrack(0);
               autoPlayPending = false;
            }
         }
         
         // The icons are redrawn here because getShuffleMode and getRepeatMode can fall back to
         // the service's values, which exist only once it is connected.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         audioServiceBoundFlag = false;
      }
   };

   /**
    * Connection callback for the cache service. Once bound, it is pointed at a fixed cache file
    * and then given this activity's own cache file to merge; selectFile is called before
    * mergeCache.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

         // Connection to audioCacheService bound.
         cacheBound = true;

         audioCacheService.selectFile("audio_cache.dat");
         audioCacheService.mergeCache("Audio603915_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         // infoTask is dropped with the connection.
         infoTask = null;
      }
   };

   /**
    * Each tick flips the current-time label between visible and invisible; timeBlinkVisible holds
    * the state to apply on the next tick. The tick timing is set by BlinkTimer.
    */
   private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
      @Override
      public void run() 
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            timeBlinkVisible = !timeBlinkVisible;
         }
      }
   });

   /**
    * Polls the service once a second while it is playing. Each run posts itself again on the seek
    * bar only if isPlaying is still true, so the chain ends by itself on pause or stop. A position
    * of -1 is shown as 0:00.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService == null)
            return;

         if (seekBar == null)
            return;

         int position = audioService.getCurrentPosition();
         if (position != -1)
         {
            seekBar.setProgress(position);
            setCurrentTime( TimeFormatter.format(position));
         }
         else
         {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
         }

         // Scheduled next update
         if(audioService.isPlaying())
         {
            seekBar.postDelayed(progressUpdater, 1000);
         }
      }
   };

   /**
    * Lower-cases "Audio" and appends "_event", giving "audio_event".
    */
   private static String eventName()
   {
      return ("Audio").toLowerCase() + "_event";
   }

   /**
    * Builds the share text for a track. Example: title "Song", album "A", artist empty, year
    * "1999" gives "Song (A, 1999)". Artist alone gives "Song (B)". A remote item then gets a space
    * and its uri appended. With no title the uri alone is used, and with a null item the formatted
    * part is empty. The result is always wrapped in the listening_to string.
    */
   private String describeTrack(AudioItem item)
   {
      String formatted = "";

      if (item != null)
      {
         String name = item.title;
         if (name != null && name.length() > 0)
         {
            String album = item.album;
            String artist = item.artist;
            // The third bracketed field is the item's year, held in a local named genre.
            String genre = item.year;
            boolean hasAlbum = null != album && album.length() > 0;
            boolean hasArtist = null != artist && artist.length() > 0;
            boolean hasGenre = null != genre && genre.length() > 0;

            formatted = name;

            if (hasAlbum || hasArtist || hasGenre)
            {
               formatted += " (";
               if (hasAlbum)
               {
                  formatted += album;
                  if (hasArtist)
                     formatted += ", " + artist;
                  if (hasGenre)
                     formatted += ", " + genre;
               }
               else if (hasArtist)
               {
                  formatted += artist;
                  if (hasGenre)
                     formatted += ", " + genre;
               }
               else if (hasGenre)
               {
                  formatted += genre;
               }
               formatted += ")";
            }

            // Append the link after the track info
            if (item.isRemote())
            {
               if (formatted.length() > 0)
                  formatted += " ";
               formatted += item.uri;
            }
         }
         else
         {
            // Use direct URL if no name
            String urlOrFile = item.uri;
            if (urlOrFile != null && urlOrFile.length() > 0)
               formatted = item.uri;
         }
      }

      return getString(R.string.listening_to, formatted);
   }

   /**
    * Routes the control-bar buttons by view id. Transport buttons send intents to the playback
    * service. prev and next move the local current index instead when the service is not playing
    * this playlist. The shuffle and repeat buttons change persisted modes.
    */
   @Override
   public void onClick(View v)
   {
      if (v == null)
         return;

      int id = v.getId();
      if (id == R.id.play)
      {
         if (audioService != null)
         {
            // The playlist is handed over before the start intent so the service plays from this
            // activity's list, with its retry counter cleared.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The intent carries the playlist's current index, or 0 when there is no playlist.
            int index = playlist != null? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            
            startService(intent);

            String eventName = eventName();
            String screenName = getString(R.string.Audio603915_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603915");
         }
      }
      else if (id == R.id.pause)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.prev)
      {
         // When the service is on this playlist the service performs the move; otherwise only the
         // local cursor moves and the rows are redrawn to show the new current track.
         if (isPlayingCurrentPlaylist())
         {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null)
         {
            playlist.previous();   
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
         if (isPlayingCurrentPlaylist())
         {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null)
         {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
         // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles between
         // the two modes.
         Playlist.ShuffleMode e = getShuffleMode();
         if (e == Playlist.ShuffleMode.SEQUENTIAL)
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         else
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         
      }
      else if (id == R.id.indicator_repeat)
      {
         Playlist.RepeatMode e = getRepeatMode();
         // The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step saves the
         // mode and shows a toast.
         switch (e)
         {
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

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Negative positions, such as the -1 a recycler reports for a row no longer bound, are ignored.
    */
   @Override
   public final void onItemClick(int position)
   {
      if (position < 0)
         return;

      playTrack(position);

      // Analytics
      String eventName = eventName();
      String screenName = getString(R.string.Audio603915_activity_title);
      Analytics.logEvent("Audio", "Play", "Audio603915");
   }

   /**
    * Builds a row's context menu. Each entry's item id is the row position, which
    * onContextItemSelected reads back. Track info needs a non-null item, the ringtone entry also
    * needs telephony hardware, and the other entries follow their enabled flags.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      if (playlist == null)
         return;

      if (!playlist.isValidIndex(position))
         return;

      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
         menu.setHeaderTitle(item.title);
         menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneMenuEnabled && hasTelephony())
         menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

      if (notificationMenuEnabled)
         menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

      if (alarmMenuEnabled)
         menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

      if (shareContextAllowed)
         menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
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
      return getString(R.string.Audio603915_activity_title);
   }

   /**
    * Access is decided by the shared static policy with the fixed key "none".
    */
   @Override
   protected final boolean checkAccess()
   {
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
      // The ad container is looked up on every refresh rather than cached.
      AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Builds the controls, restores saved dialog and status state, reads launch autoplay, and
    * either creates the playlist directly or asks the playlist-manager service for it. When the
    * manager is already busy, its broadcast will deliver the list later.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setActivityTitle(R.string.Audio603915_activity_title);

      // View.NO_ID, so the inflated root keeps the id from its own layout instead of taking
      // the stub's.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         // If nothing was inflated the stub is hidden; the button lookups below tolerate missing
         // views.
         if (stub.inflate() == null)
            stub.setVisibility(View.GONE);
      }

      // Play and pause are cached in fields because updatePlayPauseButtons toggles them often; the
      // other buttons only need their click listener.
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null)
         prevButton.setOnClickListener(this);

      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null)
         nextButton.setOnClickListener(this);

      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
         shuffleButton.setOnClickListener(this);

      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
         repeatButton.setOnClickListener(this);

      // The recycler is used without a null check here and in many other methods, so the layout
      // must contain R.id.recycler.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // trackInfoPending is true when the info dialog was showing or a lookup was in progress at
      // save time. It chooses the load age limit below.
      boolean trackInfoPending;
      if (savedInstanceState != null)
      {
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoPending;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
            trackInfoPending = true;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // The saved title is shown at once so the label does not flash the default before the
         // service reconnects.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
            setTrackTitle(statusText);

         refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
         trackInfoPending = false;

      Intent launchIntent = getIntent();
      // Launch extras are read only on first creation, so a recreated activity does not replay the
      // autoplay request.
      if (launchIntent != null && savedInstanceState == null)
      {
         autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
         launchIntent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // The playlist is requested only when the manager is not already loading or expanding.
      // Otherwise a second request would race the running one, whose result arrives through
      // PlaylistManagerReceiver.
      if (!Audio603915_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio603915_track_types, R.array.Audio603915_track_files);
         if (playlistExpandable)
         {
            // Expandable playlists show the refresh action in the options menu.
            needRefreshAction = true;
            // Use a cached playlist unless the track info is being restored
            loadPlaylist(!showingTrackInfo && !trackInfoPending ? DAY_IN_MILLISECS : 0L);
         }
         else
         {
            // Non-expandable playlists are built here from four parallel arrays (files, titles,
            // descriptions, types), so the arrays must have matching lengths and order. The saved
            // shuffle and repeat modes are applied before build.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.name = "Audio603915/playlist_45";
            Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio603915_track_files,
                  R.array.Audio603915_track_titles,
                  R.array.Audio603915_track_descriptions,
                  R.array.Audio603915_track_types);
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
         // Flags are computed only on first creation; after recreation they come from the saved
         // bundle. The spinner is restarted if an expansion is still running.
         if (savedInstanceState == null)
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio603915_track_types,
                  R.array.Audio603915_track_files);

         if (Audio603915_PlaylistManager.isExpanding(this))
            startRefreshAnimation();
      }

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         displayRotation = display.getRotation();

      // -1 makes applyThemeColors derive the colours from the toolbar theme.
      applyThemeColors(-1);
   }

   /**
    * Dispatches context-menu picks. The item id is the playlist position and the group id is the
    * action; an id of -1 or an unknown group goes to the superclass. Returns whether the event was
    * consumed.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int position = item.getItemId();
      if (position == -1)
      {
         // Pass on to current activity
         return super.onContextItemSelected(item);
      }

      boolean eatEvent = true;

      switch (item.getGroupId())
      {
      default:
         eatEvent = super.onContextItemSelected(item);
         break;

      // Stores the item and shows the progress dialog; onPrepareDialog then starts the matching
      // metadata task for that item.
      case MENU_GROUP_TRACK_INFO:
      {
         if (playlist != null)
         {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
            {
               pendingItem = selectedItem;
               showDialog(DLG_GETTING_INFO);
            }
         }
      } break;

      // Sound setting is a chain. Without write-settings access the system settings screen is
      // offered first, and onActivityResult continues. With it, requestRingtonePermission checks
      // storage permission and calls setAsSound. The request code and position travel through
      // pendingRequestCode and pendingItemIndex between steps.
      case MENU_GROUP_RINGTONE:
         if (ringtoneMenuEnabled)
         {
            if (!canWriteSettings())
               requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, position);
            else
               requestRingtonePermission(SET_RINGTONE_PERMISSION_REQUEST, position);
         } 
         break;

      case MENU_GROUP_NOTIFICATION:
         if (notificationMenuEnabled)
         {
            if (!canWriteSettings())
               requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST, position);
            else
               requestRingtonePermission(SET_NOTIFICATION_PERMISSION_REQUEST, position);
         } 
         break;

      case MENU_GROUP_ALARM:
         if (alarmMenuEnabled)
         {
            if (!canWriteSettings())
               requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST, position);
            else
               requestRingtonePermission(SET_ALARM_PERMISSION_REQUEST, position);
         }
         break;

      case MENU_GROUP_SHARE:
         if (shareContextAllowed)
         {
            Intent shareIntent = null;
            if (playlist != null)
            {
               AudioItem selectedItem = playlist.getItem(position);
               if (selectedItem != null)
               {
                  // describeTrack never returns an empty string because it always wraps its text
                  // in listening_to, so the share text is normally the description.
                  String description = describeTrack(selectedItem);
                  if (description.length() == 0)
                  {
                     description = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                  }
                  shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
               }
               else
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            if (shareIntent != null)
               startActivity(shareIntent);
         }
         break;
         
      // Only cacheable, non-live items are queued. When the cache service is not bound, the
      // request goes as a start intent with the uri and autoplay off; otherwise the bound service
      // is called directly.
      case MENU_GROUP_DOWNLOAD:
         // Queue item for download if it is not already queued
         if (playlist != null)
         {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
            {
               if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
               {
                  if (audioCacheService == null)
                  {
                     // Start the cache service with the request
                     Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", selectedItem.uri);
                     intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                     startService(intent);
                  }
                  else
                  {
                     audioCacheService.startDownload(selectedItem.uri);
                  }
               }
            }
         } 
         break;
         
      // Needs a bound cache service; without one the request is dropped silently.
      case MENU_GROUP_DELETE_DOWNLOAD:
         if (playlist != null && audioCacheService != null)
         {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
            {
               audioCacheService.cancelDownload(selectedItem.uri);
            }
         } 
         break;

      // Queues a download that starts playback when complete. A PLAY intent for the audio service
      // is wrapped in a PendingIntent that the cache service fires after the download. That intent
      // also carries another PendingIntent that reloads the saved playlist file.
      case MENU_GROUP_PLAY_CACHED:
         // Queue item for playback after it has downloaded
         if (playlist != null)
         {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
            {
               // Playback request the cache service sends once the download is done
               int id = IdGenerator.next();
               Playlist list = playlist;
               
               Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
               intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", position);
               intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
               if (list != null)
                  intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", list.id);
               intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio603915_PlaylistManager.getActionPrefix());
               
               String trackLink = selectedItem.title;
               if (trackLink != null && !trackLink.isEmpty())
                  intent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", trackLink);
               
               // Set a new load playlist intent in the broadcast intent
               Intent loadIntent = Audio603915_PlaylistManager.createLoadIntent(this, "Audio603915_playlist.json");
               // Each PendingIntent gets its own request code from IdGenerator. PendingIntents
               // whose intents differ only in extras are treated as equal, and flag 0 would hand
               // back an earlier one with its old extras.
               int requestCode = IdGenerator.next();
               PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, loadIntent, 0);
               intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
               
               int flags = 0;
               requestCode = id;
               pendingIntent = PendingIntent.getService(this, requestCode, intent, flags);
               if (pendingIntent != null)
               {
                  // A bound cache service takes the request directly. Otherwise it is started with
                  // the uri, autoplay on and the pending intent as extras.
                  if (audioCacheService != null)
                  {
                     // We have a cache service we're bound to. Send it a start request,
                     // played back through the pending intent
                     audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                  }
                  else
                  {
                     // Start the cache service with the request
                     intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", selectedItem.uri);
                     intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                     intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", pendingIntent);
                     startService(intent);
                  }

                  String eventName = eventName();
                  String screenName = getString(R.string.Audio603915_activity_title);
                  Analytics.logEvent("Audio", "Play", "Audio603915");
               }
               else
               {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
         } 
         break;

      case MENU_GROUP_PLAY:
      case MENU_GROUP_RESUME:
         playTrack(position);

         String eventName = eventName();
         String screenName = getString(R.string.Audio603915_activity_title);
         Analytics.logEvent("Audio", "Play", "Audio603915");
         break;

      // Pause is sent only when the row is the current track of the playlist the service is
      // playing, so pausing another row does nothing. Retry and auto-resume are cleared so the
      // service does not restart it on its own.
      case MENU_GROUP_PAUSE:
         if (audioService != null && playlist != null)
         {
            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (playing)
            {
               audioService.retryCount = 0;
               audioService.setAutoResume(false);

               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         break;

      case MENU_GROUP_STOP:
         if (audioService != null && playlist != null)
         {
            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (playing)
            {
               audioService.retryCount = 0;
               audioService.setAutoResume(false);

               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         break;
         
      // Restart sends the playing track back to 0 and clears its stored cache position. For a row
      // that is not playing, only the stored position is reset, and only when the cache service is
      // bound. Rows are redrawn only when something changed.
      case MENU_GROUP_RESTART:
         if (audioService != null && playlist != null)
         {
            boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            
            if (playing)
            {
               audioService.retryCount = 0;
               audioService.setAutoResume(false);
            }

            boolean changed = false;
            if (playing)
            {
               audioService.seekTo(0);
               changed = true;
               if (audioCacheService != null)
               {
                  // Restart from the beginning
                  audioCacheService.setPosition(playlist.getUri(position), 0);
               }
            }
            else
            {
               if (audioCacheService != null)
               {
                  // Restart from the beginning
                  audioCacheService.setPosition(playlist.getUri(position), 0);
                  changed = true;
               }
            }

            if (changed)
            {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
         break;
         
      // Removes the cache entry for the row's uri, starting the cache service with a delete
      // request when it is not bound.
      case MENU_GROUP_DELETE_STREAM:
         if (playlist != null)
         {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null)
            {
               if (audioCacheService == null)
               {
                  // Start the cache service with the request
                  Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", selectedItem.uri);
                  startService(intent);
               }
               else
               {
                  audioCacheService.deleteCacheEntry(selectedItem.uri);
               }
            }
         } 
         break;
      }

      return eatEvent;
   }

   /**
    * Creates the two managed dialogs. The track-info dialog keeps its inflated view in
    * trackInfoView for later filling. Both of its dismiss paths clear showingTrackInfo so it is
    * not restored after recreation. Other ids go to the superclass.
    */
   @Override
   protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog;
      switch(dialogId)
      {
      case DLG_TRACK_INFO:
      {
         trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  showingTrackInfo = false;
               }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            })
            .create();
      } break;

      case DLG_GETTING_INFO:
      {
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling the spinner stops the running lookup and removes the dialog so the next
         // showDialog builds a fresh one. With no task running, the cancel only dismisses it.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               if (pendingTrackTask != null)
               {
                  pendingTrackTask.cancel(true);
                  pendingTrackTask = null;
                  pendingItem = null;

                  removeDialog(DLG_GETTING_INFO);
               }
            }
         });
      } break;

      default:
         dialog = super.onCreateDialog(dialogId);
      }

      return dialog;
	}

	/**
	 * Runs before each showing. For the info dialog it fills five labelled sections and hides any
	 * whose value is empty. For the spinner it starts the metadata task that fits the pending
	 * item.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

      switch(dialogId)
      {
      case DLG_TRACK_INFO:
      {
         // Filled only while showingTrackInfo is set; a null trackInfoView leaves the dialog as
         // built.
         if (showingTrackInfo)
         {
            if (trackInfoView == null)
            {
               return;
            }
            
            TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (title != null)
               title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0?
                     trackInfoTitle : getString(R.string.track_has_no_title));
   
            // Each section is a heading, a divider and a text view; all three are shown or hidden
            // together depending on whether the value is non-empty.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView content = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (content != null)
               {
                  content.setText(trackInfoArtist);
                  content.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (content != null)
                  content.setVisibility(View.GONE);
            }
            
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            content = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (content != null)
               {
                  content.setText(trackInfoAlbum);
                  content.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (content != null)
                  content.setVisibility(View.GONE);
            }
            
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            content = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (content != null)
               {
                  content.setText(trackInfoYear);
                  content.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (content != null)
                  content.setVisibility(View.GONE);
            }
   
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            content = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (content != null)
               {
                  content.setText(trackInfoShoutcast);
                  content.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (content != null)
                  content.setVisibility(View.GONE);
            }
            
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            content = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (heading != null)
                  heading.setVisibility(View.VISIBLE);
               if (line != null)
                  line.setVisibility(View.VISIBLE);
               if (content != null)
               {
                  content.setText(trackInfoDescription);
                  content.setVisibility(View.VISIBLE);
                  
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // The scroll is posted so it runs after the dialog is laid out; before layout
                     // the content has no height and the scroll would stay at the top.
                     scrollView.post(new Runnable() {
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
                  heading.setVisibility(View.GONE);
               if (line != null)
                  line.setVisibility(View.GONE);
               if (content != null)
                  content.setVisibility(View.GONE);
            }
         }
      } break;

      // The lookup depends on the item. A live stream is fetched from the network unless its URL
      // equals lastBadHtml. An asset is read through an asset file descriptor, and any other item
      // is read from its uri. Every path ends in showTrackInfo or a fallback runnable.
      case DLG_GETTING_INFO:
         if (pendingItem != null)
         {
            final AudioItem item = pendingItem;
            if (item.type.isLiveStream())
            {
               if (hasNewHtml(item.uri))
               {
                  pendingItem = item;
                  StreamInfoTask.ResultListener loadInfo = new Audio603915StreamInfoListener(this, item);

                  // Fetch the stream's metadata in the background
                  StreamInfoTask streamInfoTask = new StreamInfoTask(loadInfo);
                  pendingTrackTask = streamInfoTask;
                  streamInfoTask.execute(item.uri);
               }
               else
               {
                  // Unable to get more info for this particular URL
                  showTrackInfo(item, TrackInfo2.empty());
               }
            }
            else
            {
               pendingItem = item;
               TrackInfoListener loadInfo = new Audio603915FileTrackInfoListener(this, item);

               if (item.isAsset())
               {
                  // Read the metadata of the bundled asset
                  AssetInfoTask assetInfoTask = new AssetInfoTask(loadInfo);
                  pendingTrackTask = assetInfoTask;

                  try
                  {
                     String assetPath;
                     
                     // The asset path is the playlist folder joined with the uri when a folder is
                     // set. For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                     // or empty folder uses the uri alone.
                     String name = item.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     if (null != folder && false == "".equals(folder))
                        assetPath = folder + "/" + name;
                     else
                        assetPath = name;
                     
                     // openFd throws IOException for a missing asset and for one stored compressed
                     // in the package.
                     AssetFileDescriptor desc = getAssets().openFd(assetPath);
                     assetInfoTask.execute(desc);
                  }
                  catch(IOException e)
                  {
                     // On failure the pending state is cleared and a fallback runnable is posted,
                     // so the spinner does not wait for a task that never started.
                     e.printStackTrace();

                     pendingTrackTask = null;
                     pendingItem = null;

                     if (handler != null)
                        handler.post(new Audio603915FallbackTrackInfoRunnable(this, item));
                  }
               }
               else
               {
                  FileInfoTask fileInfoTask = new FileInfoTask(loadInfo);
                  pendingTrackTask = fileInfoTask;

                  fileInfoTask.execute(item.uri);
               }
            }
         }
         else
         {
            // No pending item, for example after recreation when the lookup has already finished.
            // The dialog is removed and a toast shown through the handler rather than here, since
            // this method runs while the dialog is being shown.
            if (handler != null)
            handler.post(new Runnable() {
               @Override
               public void run()
               {
                  if (handler != null)
                  {
                     handler.post(new Runnable() {
                        public void run()
                        {
                           removeDialog(DLG_GETTING_INFO);
                           Toast.makeText(Audio603915.this, R.string.track_info_no_longer_available, Toast.LENGTH_LONG)
                              .show();
                        }
                     });
                  }
               }
            });
         }
         break;
      }
	}

   /**
    * True for any non-null URL other than lastBadHtml; while lastBadHtml is null, every non-null
    * URL passes.
    */
   private boolean hasNewHtml(String url)
   {
		return url != null && !url.equals(lastBadHtml);
   }

	/**
	 * Shows a lookup result. Pending state is cleared at once so cancel has nothing to stop. The
	 * UI work is posted to the main-thread handler, so this can be called from a task callback on
	 * any thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
   {
      pendingTrackTask = null;
      pendingItem = null;

		if (handler != null)
      handler.post(new Runnable() {
         public void run()
         {
            removeDialog(DLG_GETTING_INFO);
            // Null or empty info shows only the item title with an empty stream section. Otherwise
            // the title gets two blank lines and the song title. Example: "Radio" and "X - Y" give
            // "Radio", a blank line, then "X - Y". The stream section lists online state (status
            // non-zero), listeners, peak, max and bitrate, one per line.
            if (info == null || info == TrackInfo2.empty())
            {
               trackInfoTitle = item.title;
               trackInfoShoutcast = "";
            }
            else
            {
               String newline = System.getProperty("line.separator");

               String itemLabel;
               if (info.getSongTitle().length() > 0)
               {
                  // Show track info, which is typically artist + song name
                  itemLabel = item.title;
                  itemLabel += newline + newline + info.getSongTitle();
               }
               else
                  itemLabel = item.title;

               String current = getString(info.status != 0 ? R.string.metadata_status_online :
                  R.string.metadata_status_offline);
               String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
               String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
               String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
               String bitRate = getString(R.string.metadata_bitrate, info.bitrate);
               String shoutcast = current + newline +
                     currentListeners + newline +
                     peakListeners + newline +
                     maxListeners + newline +
                     bitRate;

               trackInfoTitle = itemLabel;
               trackInfoShoutcast = shoutcast;
            }
            // Artist, album and year are cleared, so only title, stream stats and the item's
            // description appear. The scroll starts at the top, and showDialog runs
            // onPrepareDialog to fill the reused dialog.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DLG_TRACK_INFO);
            hasNewHtml(item.uri);
         }
      });
   }

   /**
    * True only with a bound cache service, a non-empty name, and a file that exists at the path
    * the service gives for that name.
    */
   private boolean cacheFileExists(String fileName)
   {
      return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
   }
   
   /**
    * The saved preference wins. loadRepeatMode returns null only when getPrefs gives null, and
    * otherwise defaults to OFF, so the playlist and service fallbacks are reached only in that
    * case.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode e = loadRepeatMode();
      if (e == null)
      {
         if (playlist != null)
            e = playlist.repeatMode;
         else if (audioService != null)
            e = audioService.getRepeatMode();
         else 
            e = Playlist.RepeatMode.OFF;
      }

      return e;
   }

   /**
    * Same rule as getRepeatMode: the saved preference, defaulting to SEQUENTIAL, and the fallbacks
    * only without preferences.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode e = loadShuffleMode();
      if (e == null)
      {
         if (playlist != null)
            e = playlist.shuffleMode;
         else if (audioService != null)
            e = audioService.getShuffleMode();
         else 
            e = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return e;
   }
   
   /**
    * Applies the mode to the local playlist, reshuffling it when turned on. The service's playlist
    * gets the same mode and is reshuffled only when its order differs from this one's or there is
    * no local list. The mode is then saved under PLAYLIST_MODE.
    */
   private void setShuffleMode(Playlist.ShuffleMode e, String message)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = e;
         
         if (e == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();  
         }
      }
      
      Playlist audioServiceList = audioService != null? audioService.getPlaylist() : null;
      
      if (audioServiceList != null)
      {
         audioServiceList.shuffleMode = e;
         if (e == Playlist.ShuffleMode.SHUFFLE)
         {
            if (playlist == null || !audioServiceList.hasSameOrder(playlist))
            {
               // Change the shuffle order for current playlist
               audioServiceList.shuffle();
            }
         }
      }
      
      updateShuffleIcon(e);
      
      // Save user preference
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", e.name());
            // commit writes synchronously, so the new mode is on disk before any reload reads it.
            editor.commit();
         }
      }
      
      if (message != null && message.length() > 0)
         showToast(message);
   }
   
   /**
    * Sets the mode on the service and the local playlist, redraws the icon and saves it under
    * REPEAT_MODE; a null or empty message skips the toast.
    */
   private void setRepeatMode(Playlist.RepeatMode e, String message)
   {
      if (audioService != null)
         audioService.setRepeatMode(e);
      
      if (playlist != null)
         playlist.repeatMode = e;

      updateRepeatIcon(e);
      
      // Save user preference
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", e.name());
            editor.commit();
         }
      }
      
      if (message != null && message.length() > 0)
         showToast(message);
   }

   private Playlist.RepeatMode loadRepeatMode()
   {
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         String stateName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         // valueOf throws if the stored string names no RepeatMode constant.
         return Playlist.RepeatMode.valueOf(stateName);
      }
      
      return null;
   }

   private Playlist.ShuffleMode loadShuffleMode()
   {
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         String stateName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         // valueOf throws if the stored string names no ShuffleMode constant.
         return Playlist.ShuffleMode.valueOf(stateName);
      }
      
      return null;
   }

   /**
    * Picks the repeat drawable and tint: repeat-one for ONE_TRACK, plain repeat otherwise. Tint is
    * accent for either repeat mode and secondary for OFF; the SRC_IN filter applied after the
    * switch is the one that takes effect.
    */
   private void updateRepeatIcon(Playlist.RepeatMode e)
   {
      ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatView != null)
      {
         int repeatColor;
         switch(e)
         {
         case OFF:
            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatColor = secondaryColor;
            break;
         case ONE_TRACK:
            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeatColor = accentColor;
            break;
         case ALL_TRACKS:
            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            repeatColor = accentColor;
            break;
         default:
            repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatColor = secondaryColor;
            repeatView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         repeatView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
      }
   }
   
   /**
    * Sequential uses the shuffle drawable with the secondary tint; SHUFFLE keeps whatever drawable
    * is present and only changes the tint to accent.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode e)
   {
      ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleView != null)
      {
         int shuffleColor;
         switch(e)
         {
         case SEQUENTIAL:
            shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleColor = secondaryColor;
            break;
         case SHUFFLE:
            shuffleColor = accentColor;
            break;
         default:
            shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleColor = secondaryColor;
            shuffleView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         shuffleView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
      }
   }

	/**
	 * The time label is looked up once and cached; a missing view makes this a no-op.
	 */
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	/**
	 * Moves the local cursor, then starts playback only when the adapter has an item at that index
	 * and the service is connected. The service is given this playlist before the play intent is
	 * sent. If the binding is not live yet, the same intent is used to bind, and
	 * onServiceConnected refreshes the UI.
	 */
	private void playTrack(int index)
   {
	   if (playlist != null)
	      playlist.setCurrentIndex(index);
	   
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem itemToPlay = adapter != null? adapter.getItem(index) : null;
      if (itemToPlay != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.retryCount = 0;
         audioService.setAutoResume(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
         
         startService(intent);
         
         // Clearing the cached title view makes refreshPlaybackUi replace the title with the
         // service's now-playing text.
         titleView = null;
         
         if (!audioServiceBoundFlag)
         {
            // View needs to be refreshed after connection is established
            bindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
         else
            refreshPlaybackUi();
      }
   }

	/**
	 * Saves the first fully visible row (-1 when none is fully visible, stored as 0), plus the
	 * playlist's player state and current track. It writes to the activity's own getPreferences
	 * file, not to getPrefs.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
         int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (itemPosition == -1)
            itemPosition = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", itemPosition);

               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls to the saved row, or to row 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
		}
	}
   
   /**
    * The playlist is passed through a static setter on the manager, not as an intent extra, so it
    * must be set before the save intent is started.
    */
   private void savePlaylist()
   {
      Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603915.PlaylistManager.action.SAVE", null, 
            this, Audio603915_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603915_playlist.json");
      
      Audio603915_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }
   
   /**
    * Notify the adapter of the existing playlist and update the UI
    */
   private void refreshList()
   {
      if (recyclerView == null)
         return;
      
      // The adapter is created once and afterwards only given the new playlist.
      if (recyclerView.getAdapter() == null)
      {
         // Create and register the adapter with the current playlist
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603915));
      }
      else
      {
         // Use existing playlist
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }
      
      restoreListPosition();
      
      // Autoplay needs both a playlist and the service. The requested track starts when the
      // service is stopped, or paused on a different playlist (&& binds before ||). A service
      // paused on this same playlist is left alone.
      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            // Play the requested track if the service is stopped, or paused on another playlist
            boolean sameAsBefore = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !sameAsBefore)
               playTrack(autoPlayTrack);
            
            autoPlayTrack = -1;
         }
         else
         {
            // Without autoPlayPending this returns before clearing it, so nothing else changes.
            if (!autoPlayPending)
               return;

            boolean sameAsBefore = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !sameAsBefore)
               playTrack(0);
         }
         
         autoPlayPending = false;
      }
   }

   /**
    * True only when the service is connected and holds the same playlist as this activity.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * First step for sounds on API 23 and up. The request is stored, then a confirm dialog offers
    * the system write-settings screen for this package; its result arrives in onActivityResult.
    * Declining or cancelling clears the stored request.
    */
   private void requestWriteSettingsPermission(int requestCode, int index)
   {
      pendingRequestCode = requestCode;
      pendingItemIndex = index;

      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
            {
               Intent prompt = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               prompt.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
               startActivityForResult(prompt, WRITE_SETTINGS_REQUEST_CODE);
               break;
            }
            case DialogInterface.BUTTON_NEGATIVE:
            default:
               pendingRequestCode = -1;
               pendingItemIndex = -1;
               break;
            }
         }
      };
      
      DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
         }
      };

      // Ask before opening the system's write settings screen
      showConfirmDialog(
              getString(R.string.write_settings_permission_request),
            listener,
            cancel);
   }

   /**
    * Second step. With storage permission already granted, setAsSound runs at once and the stored
    * request is cleared. Otherwise it asks, showing an explanation first when the system says one
    * is due. The answer arrives in onRequestPermissionsResult under the same request code.
    */
   private void requestRingtonePermission(int requestCode, int index)
   {
      pendingRequestCode = requestCode;
      pendingItemIndex = index;

      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
      {
         boolean make = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
         if (make)
         {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     ActivityCompat.requestPermissions(Audio603915.this,
                           new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                           pendingRequestCode);
                     break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     pendingRequestCode = -1;
                     pendingItemIndex = -1;
                     break;
                  }
               }
            };
            
            DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
               }
            };

            // Show a dialog and then request the permission from within the dialog click
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  listener,
                  cancel);
         }
         else
         {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode);
         }
      }
      else
      {
         switch(requestCode)
         {
         case SET_RINGTONE_PERMISSION_REQUEST:
            setAsSound(index, RingtoneManager.TYPE_RINGTONE);
            break;
         case SET_NOTIFICATION_PERMISSION_REQUEST:
            setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case SET_ALARM_PERMISSION_REQUEST:
            setAsSound(index, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
         }

         pendingRequestCode = -1;
         pendingItemIndex = -1;
      }
   }

   /**
    * One listener serves both buttons and tells them apart by the which argument; a back-press or
    * outside tap goes to the cancel listener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel)
   {
      AlertDialog.Builder confirm = new AlertDialog.Builder(this);
      confirm.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancel);
      
      Dialog dialog = confirm.create();
      dialog.show();
   }

   /**
    * Below API 23 there is no separate write-settings grant, so this always returns true there.
    */
   private boolean canWriteSettings()
   {
      boolean can = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
         can = Settings.System.canWrite(this);
      
      return can;
   }

   private boolean hasTelephony()
   {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null)
      {
         // PHONE_TYPE_NONE means no voice radio, for example a tablet on Wi-Fi only.
         return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }
      
      // Assume it's there if we can't figure it out
      return true;
   }

   /**
    * Maps a RingtoneManager type to its localized name for messages; any other type throws
    * IllegalArgumentException.
    */
   private String soundTypeName(int type)
   {
      int name;
      switch(type)
      {
      case RingtoneManager.TYPE_RINGTONE:
         name = R.string.ringtone;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         name = R.string.notification_sound;
         break;
      case RingtoneManager.TYPE_ALARM:
         name = R.string.alarm_sound;
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }
      
      String localizedName = getString(name);
      return localizedName;
   }

   /**
    * Checks, in order: mounted external storage, a playlist, a valid index, not a live stream, and
    * telephony when the target is the ringtone. Each failure shows a toast; otherwise
    * SetRingtoneService is started with the item, the playlist folder and the type.
    */
   private void setAsSound(int index, int type)
   {
    	if (!hasStorage())
    	{
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
    		return;
    	}

		if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

   public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent msg)
		{
			String action = msg.getAction();
			if ("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
         else if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action))
         {
         }
		}
	} // SetRingtoneReceiver

   /**
    * Applies playlist-manager results. LOADED and EXPANDED replace this activity's playlist with
    * the manager's static current playlist, reapply the saved modes and resync with the service.
    * NOT_LOADED falls back to a fresh expansion, and an expansion error stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent msg)
      {
         String action = msg.getAction();
         
         if ("com.mivorio.dev528355.app507036.Audio603915.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before the playlist is replaced, so it compares the service against the
            // previous list. It is true when the service has no list or was playing this one.
            boolean audioPlaying = audioService != null &&
                  (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSamePlaylist(playlist));
                  
            // Pull in the prefs from this activity
            Playlist.RepeatMode repeat = getRepeatMode();
            Playlist.ShuffleMode shuffle = getShuffleMode();
                  
            // Get loaded playlist and update the UI
            Playlist list = Audio603915_PlaylistManager.getCurrentPlaylist();
            if (list != null)
            {
               playlist = list;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;
               
               setPlaylistFromManager(playlist);
               refreshList();
               
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               
               // The loaded list is written back through the manager after being adopted.
               savePlaylist();
               
               if (audioPlaying)
               {
                  // Tell the audioService to use what we created
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
               
               // Refresh indicators and other controls that show state of audio service
               refreshPlaybackUi();
               
               // After the refresh, blinking resumes when the service is paused on this playlist.
               if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                  if (timeBlinker != null)
                     timeBlinker.start();
            }
         }
         else if ("com.mivorio.dev528355.app507036.Audio603915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            expandPlaylist();
         }
         else if ("com.mivorio.dev528355.app507036.Audio603915.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean audioPlaying = audioService != null &&
                  (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSamePlaylist(playlist));
                  
            // Pull in the prefs from this activity
            Playlist.RepeatMode repeat = getRepeatMode();
            Playlist.ShuffleMode shuffle = getShuffleMode();
                  
            // Get loaded playlist and update the UI
            Playlist list = Audio603915_PlaylistManager.getCurrentPlaylist();
            if (list != null)
            {
               playlist = list;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;
               
               setPlaylistFromManager(playlist);
               refreshList();
               
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               
               if (audioPlaying)
               {
                  // Tell the audioService to use what we created
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
            }
            
            // The spinner stops whether or not a list came back.
            stopRefreshAnimation();
         }
         else if ("com.mivorio.dev528355.app507036.Audio603915.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.mivorio.dev528355.app507036.Audio603915.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusName = msg.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
            if (statusName != null)
            {
               // valueOf throws on a status name that is not a PlaylistStatus constant.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch(status)
               {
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
    
	/**
	 * The share item shows as an action only when sharing is allowed, otherwise it is removed. The
	 * refresh item is kept only for expandable playlists, and a spin that was requested before the
	 * menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuAllowed)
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

		if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshSpinning)
            startRefreshAnimation();
      }
		else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Ticks the submenu entry that matches the saved shuffle and repeat modes each time the menu
	 * opens; any repeat mode other than the two named ones ticks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
      MenuItem submenu = menu.findItem(R.id.shuffle_mode);
      if (submenu != null)
      {
         SubMenu item = submenu.getSubMenu();
         if (item != null)
         {
            Playlist.ShuffleMode mode = getShuffleMode();
            int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem child = item.findItem(itemId);
            if (child != null)
            {
               child.setChecked(true);
            }
         }
      }
      
      submenu  = menu.findItem(R.id.repeat_mode);
      if (submenu != null)
      {
         SubMenu item = submenu.getSubMenu();
         if (item != null)
         {
            Playlist.RepeatMode mode = getRepeatMode();
            int itemId = R.id.repeat_mode_off;
            
            switch (mode)
            {
            case ONE_TRACK:
               itemId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               itemId = R.id.repeat_mode_all;
               break;
               
            default:
               break;
            }
            MenuItem child = item.findItem(itemId);
            if (child != null)
            {
               child.setChecked(true);
            }
         }
      }
      
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean eatEvent = true;

		// Repeat choices need a playlist and are otherwise passed on. Shuffle choices are applied
		// and then also passed to the superclass. Refresh saves the scroll position and
		// re-expands.
		switch (item.getItemId())
		{
		case R.id.repeat_mode_off:
         if (playlist != null)
         {
            Playlist.RepeatMode e = Playlist.RepeatMode.OFF;
            setRepeatMode(e, null);
         }
         else
            eatEvent = false;
			break;

		case R.id.repeat_mode_single:
         if (playlist != null)
         {
            Playlist.RepeatMode e = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(e, null);
         }
         else
            eatEvent = false;
			break;
         
		case R.id.repeat_mode_all:
         if (playlist != null)
         {
            Playlist.RepeatMode e = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(e, null);
         }
         else
            eatEvent = false;
			break;
			
		case R.id.shuffle_mode_on:
         Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
         setShuffleMode(shuffleOn, null);
         eatEvent = false;
			break;
			
		case R.id.shuffle_mode_off:
         Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
         setShuffleMode(shuffleOff, null);
         eatEvent = false;
			break;

		case R.id.refresh:
         saveListPosition();
         expandPlaylist();

         String eventName = eventName();
         String screenName = getString(R.string.Audio603915_activity_title);
         Analytics.logEvent("Audio", "Refresh", "Audio603915");

			break;

		case R.id.stop:
			if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
			break;
			
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

      // Share text comes first from the prepared service's now-playing text, plus the uri for a
      // remote item. Next comes describeTrack of the playlist's current item. The TrackLabels
      // fallback is used only when both give nothing.
      case R.id.share:
         String shareText = "";
         if (audioService != null && audioService.isPrepared())
         {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 &&
                  false == nowPlaying.equals(getString(R.string.no_track)))
            {
               shareText = getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isRemote())
            {
               if (shareText.length() > 0)
                  shareText += " ";
               shareText += currentItem.uri;
            }
         }
         else if (playlist != null && playlist.getCurrentIndex() != -1)
         {
            AudioItem currentItem = playlist.getCurrentItem();
            shareText = describeTrack(currentItem);
         }

         if (shareText.length() == 0)
         {
            String nowPlaying = TrackLabels.getLabel(this, currentIndex);
            shareText = getString(R.string.listening_to, nowPlaying);
         }

         Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
         startActivity(shareIntent);
         break;

		default:
			eatEvent = false;
		}

		// Handled here or by the superclass.
		return eatEvent || super.onOptionsItemSelected(item);
	}

	/**
	 * Binds the playback and cache services and registers the three local receivers; each step is
	 * guarded so a repeated onStart does not bind or register twice. It then redraws the controls
	 * from whatever the service already reports.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);
      
		// Bind to the audio service, which may already be running
		if (!audioServiceBoundFlag && !bindRequested)
      {
         bindRequested = true;
         Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver field is non-null exactly while it is registered; onStop unregisters it
		// and sets it back to null.
		if (audioServiceReceiver == null)
		{
			// Receive broadcasts from local service..
			IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			// Receive broadcasts from local service..
			IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

	   if (playlistManagerReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603915.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev528355.app507036.Audio603915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev528355.app507036.Audio603915.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev528355.app507036.Audio603915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev528355.app507036.Audio603915.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
	   
 		// If UI is being restored, set the play/pause button state
      refreshPlaybackUi();
      
	}

	/**
	 * Mirrors onStart. It saves an expandable playlist when the manager is idle, cancels the cache
	 * sync, unbinds both services, unregisters the receivers and drops cached views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

      // Skipped while the manager is saving or expanding, so it does not overlap a write in
      // progress.
      if (playlistExpandable && !Audio603915_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      
		if (audioServiceBoundFlag)
		{
			unbindService(audioServiceConnection);
			audioServiceBoundFlag = false;
         bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
      
      if (audioServiceReceiver != null)
      {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

      if (ringtoneReceiver != null)
      {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

      if (playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

		// The cached views are dropped so they are looked up again after restart.
		titleView = null;
		seekBar = null;

		// If we stop and the spinner is showing, hide it so that we don't keep spinning in the background.
		stopRefreshAnimation();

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

      // Saved on every pause so the scroll position and current track survive if the process is
      // killed while in the background.
      saveListPosition();

      retainingInstance = false;
	}

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Set only while a configuration change retains state; onPause resets it.
      retainingInstance = true;
      Object retained = super.onRetainCustomNonConfigurationInstance();
      return retained;
   }

	@Override
	public void onDestroy()
	{
      // The lookup is cancelled so its callback does not touch a destroyed activity; the blinker
      // is stopped for the same reason.
      if (pendingTrackTask != null)
      {
         pendingTrackTask.cancel(true);
         pendingTrackTask = null;
      }
      if (timeBlinker != null)
      {
         timeBlinker.stop();
      }
      pendingItem = null;

      audioService = null;
      super.onDestroy();
	}

   @Override
   protected void onUserLeaveHint()
   {
   }
   
   /**
    * A prefsSetting of -1 means no stored background colour, so only the theme colours are
    * applied.
    */
   @Override
   protected final void applyColors(int prefsSetting, int colorAtStartup)
   {
      if (prefsSetting != -1)
      {
         backgroundColor = prefsSetting;
   	   LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
         if (controls != null)
            controls.setBackgroundColor(backgroundColor);
      }
      
      applyThemeColors(colorAtStartup);
   }

	/**
	 * A grant runs setAsSound for the stored position with the type matching the request code. Any
	 * answer then clears the stored request. After recreation pendingItemIndex is -1, and
	 * setAsSound shows its could-not-get-item toast for it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case SET_RINGTONE_PERMISSION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
         
      case SET_NOTIFICATION_PERMISSION_REQUEST:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
         {
            setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;

		case SET_ALARM_PERMISSION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only or removed storage is refused.
	 */
	private static boolean hasStorage()
	{
   	String state = Environment.getExternalStorageState();
   	return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * The settings screen returns no useful result code, so access is checked again directly. If
	 * granted, the stored request continues to the storage-permission step; if not, it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
				{
					// Call the same method again to see if we can set
					requestRingtonePermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

   /**
    * Background task that brings cache records in line with the files on disk and the service's
    * playback state. Adapter rows are redrawn only when something changed and the task was not
    * cancelled.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio603915 activity;

      @Override
      protected void onCancelled()
      {
      }

      @Override
      protected void onPostExecute(Object result)
      {
         Boolean changedState = (Boolean)result;
         if (!isCancelled() && changedState)
         {
            if (activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
      }

      /**
       * Both loops stop early once the task is cancelled.
       */
      @Override
      protected Object doInBackground(Object[] params)
      {
         Playlist list = activity.playlist;
         boolean anyChanged = false;

         if (list != null && activity.audioCacheService != null)
         {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
            
            if (activity.audioService != null)
            {
               // Only when the service plays this playlist is its current item used to mark a row
               // as selected.
               boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               AudioItem currentAudioItem = playing? activity.audioService.getCurrentItem() : AudioItem.empty();

               int itemCount = activity.playlist.size();
               for(int index = 0; index < itemCount && false == isCancelled(); index++)
               {
                  AudioItem audioItem = activity.playlist.getItem(index);
                  if (audioItem != null)
                  {
                     String url = audioItem.uri;
                     boolean selected = audioItem.isSameAs(currentAudioItem);
                     if (activity.audioCacheService.isTracked(url))
                     {
                        CacheItem item = activity.audioCacheService.getCacheItem(url);
                        // The downloaded flag is cleared when caching is off or the file is gone.
                        // A record in DOWNLOADED state without the flag gets the flag when the
                        // file exists, and otherwise returns to NONE.
                        if (item.downloaded)
                        {
                           // Clear the downloaded flag if the file is no longer on disk
                           if (!(cacheEnabled && activity.cacheFileExists(item.fileName)))
                           {
                              activity.audioCacheService.setDownloaded(url, false);
                              anyChanged = true;
                           }
                        }
                        else if (item.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if (cacheEnabled && activity.cacheFileExists(item.fileName))
                              activity.audioCacheService.setDownloaded(url, true);
                           else
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                           
                           anyChanged = true;
                        }
                        
                        CacheItem.CacheState cacheState = item.state;
                        // QUEUED entries are requested again when auto-download is on. PLAYING or
                        // STREAMING entries become STOPPED unless they are the service's current
                        // item on this playlist.
                        if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED)
                        {
                           // Queue the download again
                           if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                           {
                              activity.audioCacheService.startDownload(audioItem.uri);
                           }
                        }
                        else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                        {
                           // Mark as stopped when it is not the track being played
                           if (selected == false || playing == false)
                           {
                              activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                              anyChanged = true;
                           }
                        }
                     }

                     // The current item takes STREAMING or PLAYING while playing and PAUSED while
                     // paused; any other service state leaves its record unchanged.
                     if (playing && selected)
                     {
                        CacheItem.CacheState newState;
                        if (activity.audioService.isPlaying())
                        {
                           // Item is playing
                           newState = activity.audioService.isStreaming()? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           // Item is paused
                           newState = CacheItem.CacheState.PAUSED;
                        }
                        else
                           continue;

                        activity.audioCacheService.setStatus(url, newState);
                        anyChanged = true;
                     }
                  }
               }
            }
            else
            {
               // Without a connected playback service only the on-disk checks run; every record
               // reaching the end of the loop body counts as a change.
               int itemCount = activity.playlist.size();
               for(int index = 0; index < itemCount && false == isCancelled(); index++)
               {
                  AudioItem audioItem = activity.playlist.getItem(index);
                  if (audioItem != null)
                  {
                     String url = audioItem.uri;
                     if (false == activity.audioCacheService.isTracked(url))
                        continue;

                     CacheItem item = activity.audioCacheService.getCacheItem(url);
                     if (item.downloaded)
                     {
                        // Clear the downloaded flag if the file is no longer on disk
                        if (cacheEnabled && activity.cacheFileExists(item.fileName))
                           continue;

                        activity.audioCacheService.setDownloaded(url, false);
                     }
                     else
                     {
                        if (item.state != CacheItem.CacheState.DOWNLOADED)
                           continue;

                        if (cacheEnabled && activity.cacheFileExists(item.fileName))
                           activity.audioCacheService.setDownloaded(url, true);
                        else
                           activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                     }
                     anyChanged = true;
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService service = activity.audioCacheService;
         }

         return anyChanged;
      }
   }
   
   /**
    * Hands a freshly loaded list to the service while keeping its place. If the service holds a
    * different playlist, it keeps it and nothing is handed over. Otherwise the list takes the
    * service's current track and player state and becomes the service's list.
    */
   private void setPlaylistFromManager(Playlist list)
   {
      if (audioService != null && list != null)
      {
         Playlist serviceList = audioService.getPlaylist();
         if (serviceList != null)
         {
            Playlist.sync();
            if (!serviceList.matches(playlist))
            {
               if (!serviceList.isSamePlaylist(list))
                  return;

               // Keep the track the service is on as the current one
               int index = serviceList.getCurrentIndex();
               // The service's own index is kept only while, in the new list, it points at the item being
               // played. Otherwise the item is looked up in the new list, first as an item, then
               // by uri.
               if (index == -1 || !AudioItem.areSame(list.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem current = audioService.getCurrentItem();
                  if (current != null)
                  {
                     index = list.indexOf(current);
                     if (index == -1)
                        index = list.indexOfUri(current.uri);
                  }
                  else
                     index = -1;
               }

               if (list.isValidIndex(index))
                  list.setCurrentIndex(index);
            }
            // The list records the service's state so later saves keep whether it was playing.
            list.playerState = audioService.getState();
         }
         audioService.setPlaylist(list);
         audioService.retryCount = 0;
      }
   }

   /**
    * On return from the background an expandable playlist is refreshed according to the manager's
    * stored status. EXPANDED means expand again and SAVED means reload a copy at most a day old;
    * any other status does nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Reload or re-expand an expandable playlist
      if (playlistExpandable)
      {
         AdLoader.reset();
         
         PlaylistStatus status = Audio603915_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(DAY_IN_MILLISECS);
         }
      }
   }

   /**
    * Asks the manager to load the saved playlist file; ageLimit is passed as MAX_AGE_MILLISECS and
    * the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    */
   private void loadPlaylist(long ageLimit)
   {
      // Ask the playlist manager to load the saved playlist
      Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603915.PlaylistManager.action.LOAD", null, this, Audio603915_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603915_playlist.json");
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
      startService(intent);
   }

   /**
    * Builds an empty named list carrying the current modes and gives it to the manager through its
    * static setter. The manager is started with the four resource-array ids, the file name and
    * save-after-expanding on. Its PLAYLIST_EXPANDED broadcast delivers the result and stops the
    * spinner.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603915.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio603915_PlaylistManager.class);
      
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      String prefsPath = "Audio603915/playlist_45";
      expander.name = prefsPath;
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClass = getClass().getName();
      Playlist list = expander.build();
      
      // Pass in the list and the resource ids of the parallel track arrays
      Audio603915_PlaylistManager.setCurrentPlaylist(list);
      
      int filesResourceId = R.array.Audio603915_track_files;
      int itemsResourceId = R.array.Audio603915_track_titles;
      int labelsResourceId = R.array.Audio603915_track_descriptions;
      int playlistResourceId = R.array.Audio603915_track_types;
      
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", filesResourceId);
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", itemsResourceId);
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", labelsResourceId);
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", playlistResourceId);

      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603915_playlist.json");
      intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);
      
      startRefreshAnimation();
   }

   /**
    * Spins the refresh action when the menu item exists; otherwise sets refreshSpinning so
    * onCreateOptionsMenu starts it later.
    */
   private void startRefreshAnimation()
   {
      if (refreshItem != null)
         MenuItemCompat.expandActionView(refreshItem);
      
      // Start later if the menu item isn't there yet
      refreshSpinning = refreshItem == null;
   }

   private void stopRefreshAnimation()
   {
      if (refreshItem != null)
         MenuItemCompat.collapseActionView(refreshItem);
      
      refreshSpinning = false;
   }

	/**
	 * Saves under the keys onCreate reads back, including the lookup in progress, the dialog
	 * fields, the refresh flags and the status text. The dialog's scroll offset is taken from the
	 * live view when it is showing.
	 */
	@Override
   public void onSaveInstanceState(Bundle savedInstanceState)
	{
      super.onSaveInstanceState(savedInstanceState);

      // Save any pending info stuff asked for
      if (pendingItem != null)
         savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
      
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null)
      {
         // Save the scroll position of the track info
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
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
      savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
	}

	@Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
      super.onRestoreInstanceState(savedInstanceState);
	}

   /**
    * Returns the preferences where the activity saves its data
    */
   private SharedPreferences getPrefs()
   {
      SharedPreferences prefs = getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
      return prefs;
   }

    /**
     * One Toast is reused so quick successive messages replace each other instead of queuing;
     * empty messages show nothing.
     */
    private void showToast(String message)
    {
       if (message != null && message.length() > 0)
       {
          if (toast == null)
             toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

          if (toast != null)
          {
             toast.setText(message);
             toast.show();
          }
       }
    }
    private Toast toast = null;
    
    /**
     * Applies color settings to the player controls
     * @param colorState color to use, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int colorState)
    {
       if (colorState == -1)
       {
          int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
          if (themeId != 0)
          {
             int primary = ThemeUtils.themeColor(this, themeId);
             primary = ThemeUtils.contrastColor(primary);
             accentColor = primary;
          }
       }
       else
          accentColor = colorState;

       secondaryColor = accentColor;
       int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
       if (themeId != 0)
       {
          int primary = ThemeUtils.themeColor(this, themeId);
          secondaryColor = ThemeUtils.getMutedColor(primary, accentColor);
       }

       
       ImageView playView = (ImageView)findViewById(R.id.play);
       if (playView != null)
          playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
       
       ImageView pauseView = (ImageView)findViewById(R.id.pause);
       if (pauseView != null)
          pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
       
       TextView titleView = (TextView)findViewById(R.id.track_title);
       if (titleView != null)
          titleView.setTextColor(accentColor);

       TextView currentTimeView = (TextView)findViewById(R.id.time_current);
       if (currentTimeView != null)
          currentTimeView.setTextColor(accentColor);

       ImageView prevView = (ImageView)findViewById(R.id.prev);
       if (prevView != null)
          prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
       
       ImageView nextView = (ImageView)findViewById(R.id.next);
       if (nextView != null)
          nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

       ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
       if (shuffleView != null)
          shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

       ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
       if (repeatView != null)
          repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

       TextView totalTimeView = (TextView)findViewById(R.id.time_total);
       if (totalTimeView != null)
          totalTimeView.setTextColor(accentColor);
    }

    /**
     * Redraws the controls from the service. When no service is connected or it plays another
     * playlist, everything resets to zero with the no_track title. Otherwise the bar range,
     * position, total time and title come from the prepared player, and the position poll starts
     * if playing.
     */
    private void refreshPlaybackUi()
    {
       seekBar = (SeekBar)findViewById(R.id.seekbar);
       if (seekBar != null)
       {
          if (audioService == null || false == isPlayingCurrentPlaylist())
          {
             // Nothing is playing
             
             seekBar.setEnabled(false);
             seekBar.setProgress(0);
             
             updatePlayPauseButtons(false);

             setCurrentTime("0:00");
             setTotalTime("0:00");
             setTrackTitle(getString(R.string.no_track));

             stopTimeBlink();
             
             RecyclerView.Adapter adapter = recyclerView.getAdapter();
             if (adapter != null)
                adapter.notifyDataSetChanged();
             
          }
          else
          {
          // Refresh UI
          seekBar.setEnabled(true);
          
          if (audioService.isPrepared())
          {
             seekBar.setMax(audioService.getDuration());

             // The title is replaced only when no title view is cached yet or the label shows
             // nothing or no_track, so a message already shown is kept.
             if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getNowPlayingText());
                
             int position = audioService.getCurrentPosition();
             if (position != -1)
             {
                seekBar.setProgress(position);
                setCurrentTime( TimeFormatter.format(position));
             }
             else
             {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
             }

             int total = audioService.getDuration();
             setTotalTime( total != -1? TimeFormatter.format(total) : "0:00");
             
             // Position scheduled update
             if(audioService.isPlaying())
             {
                seekBar.postDelayed(progressUpdater, 1000);
             }
          }
          else
             seekBar.setProgress(0);

          // The listener is set again on every refresh. A user drag seeks only while this playlist
          // is playing, but the time label follows the drag either way.
          seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
             @Override
             public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
             {
                if (fromUser && audioService != null)
                {
                	if (isPlayingCurrentPlaylist())
                		audioService.seekTo(progress);
                   setCurrentTime(TimeFormatter.format(progress));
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

          updatePlayPauseButtons(audioService.isPlaying());
          }
       }
    }

    /**
     * Exactly one of play and pause is shown; a playing service on another playlist still shows
     * play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
       // Only show pause when this activity's playlist is the one playing
       playing =  playing && isPlayingCurrentPlaylist(); 

       if (playButton == null)
          playButton = (ImageButton)findViewById(R.id.play);
       if (playButton != null)
       {
          if (playing)
             playButton.setVisibility(View.GONE);
          else
             playButton.setVisibility(View.VISIBLE);
       }
       
       if (pauseButton == null)
          pauseButton = (ImageButton)findViewById(R.id.pause);
       if (pauseButton != null)
       {
          if (playing)
             pauseButton.setVisibility(View.VISIBLE);
          else
             pauseButton.setVisibility(View.GONE);
       }
    }

    /**
     * Does nothing until the time view has been looked up. Afterwards it always leaves the label
     * visible, whichever blink phase it was in.
     */
    private void stopTimeBlink()
    {
       if (timeBlinker != null && currentTimeView != null)
       {
          timeBlinker.stop();
          currentTimeView.setVisibility(View.VISIBLE);
       }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives in saved state and
     * is shown once the view exists.
     */
    private void setTrackTitle(String text)
    {
       statusText = text;
       
       if (titleView == null)
          titleView = (TextView)findViewById(R.id.track_title);

       if (titleView != null)
          titleView.setText(text);
    }

   /**
    * Called by the track-info callbacks once the lookup has ended: the finished task is
    * dropped so cancelling has nothing left to stop.
    */
   void resetTrackInfo() {
      pendingTrackTask = null;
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
      removeDialog(DLG_TRACK_INFO);
   }
}
