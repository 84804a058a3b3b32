/*
 * Runs a playlist screen: it lists tracks built from resource arrays, binds a playback service and
 * a download-cache service, and keeps the seek bar, time labels, play and pause buttons and the
 * shuffle and repeat indicators in step with playback. An expandable playlist is loaded, expanded
 * and saved by a playlist-manager service, whose results return as local broadcasts to
 * PlaylistManagerReceiver, which swaps in the new list and reconciles it with the player. Commands
 * reach the player as service intents, and its state, position and title come back through
 * AudioServiceReceiver. Row menus set a track as a sound after a permission chain, share it, show
 * its info or manage its cached download.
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

public class Audio604087 extends MivorioActivity implements View.OnClickListener,PlaylistAdapter.ContextMenuListener,PlaylistAdapter.ItemClickListener {

      private static boolean sRetainPlayer = true;
      /**
       * Static, so every instance of this screen shares one policy object; checkAccess asks it
       * about this activity with the key "none".
       */
      private static MivorioActivity.AccessPolicy adHelper = new MivorioActivity.AccessPolicy();

      /**
       * Holds the background colour of the music controls bar. applyColors changes it only when it
       * is given a colour other than opaque white 0xffffffff, which callers use to mean "no colour
       * given".
       */
      private int musicControlsColor;
      /**
       * The last text passed to setTrackTitle. Several paths compare it with the no_track string
       * to decide whether the title may be overwritten or blanked, and it is saved under
       * "StatusText" so a recreated screen shows the same title.
       */
      private String statusText;
      /**
       * Set only in audioConnection.onServiceConnected and cleared in onDestroy, so it is null
       * until the first bind finishes; that is why nearly every caller checks it before use.
       */
      private AudioService audioService;
      private AudioServiceReceiver audioServiceReceiver;
      /**
       * True between the cache service's onServiceConnected and either onServiceDisconnected or
       * the unbind in onStop; onStart binds again only while it is false.
       */
      private boolean cacheBound;
      /**
       * Bound cache service. Context-menu actions use it directly when it is present and fall back
       * to starting AudioCacheService with an intent when it is not.
       */
      private AudioCacheService audioCacheService;
      private SetRingtoneReceiver setRingtoneReceiver;
      private PlaylistManagerReceiver playlistManagerReceiver;
      private LocalBroadcastManager localBroadcastManager;
      /**
       * Background task that reconciles cached-download states; onStop cancels it and drops the
       * reference so it cannot redraw a stopped screen.
       */
      private CacheSyncTask cacheTask;
      /**
       * View inflated for dialog 2 in onCreateDialog. onPrepareDialog fills its fields and
       * onSaveInstanceState reads its scroll position; it stays set after the dialog closes.
       */
      private View trackInfoView;
      /**
       * Vertical scroll of the info dialog's scroll view. Saved with the instance state and
       * applied again after layout in onPrepareDialog; a fresh lookup resets it to 0.
       */
      int trackInfoScrollY;
      /**
       * Texts shown in the track info dialog; each is saved and restored by key so the dialog
       * reappears with the same content after recreation.
       */
      String trackInfoTitle,trackInfoAlbum,trackInfoArtist,trackInfoYear;
      /**
       * Multi-line stream status text built in showTrackInfo from a live stream's status fields;
       * an empty string hides that section of the dialog.
       */
      String trackInfoShoutcast;
      String trackInfoDescription;
      /**
       * The item whose details are being fetched while progress dialog 3 is up. It is saved under
       * "GettingTrackInfo", so a recreated screen can resume the lookup, and it is cleared once
       * the result is shown or the lookup is cancelled.
       */
      AudioItem pendingTrackItem;
      /**
       * The running lookup started by onPrepareDialog(3); cancelling the progress dialog or
       * destroying the screen cancels it.
       */
      TrackInfoTask trackInfoTask;
      /**
       * Volatile because lookup callbacks may touch it off the UI thread. isNewHtml compares a
       * live stream's URI against it, and a stream is queried only when the two differ; it is
       * saved under "LastBad7Html".
       */
      volatile String lastBadHtml;
      /**
       * True when Playlist.isExpandable accepts this screen's track arrays; the list is then
       * loaded, expanded and saved through the playlist manager instead of being built directly
       * from resources.
       */
      private boolean playlistExpandable;
      /**
       * When set and no explicit autoPlayTrack is waiting, refreshList and onServiceConnected
       * start track 0; both clear it once they have acted.
       */
      private boolean autoPlayPending;
      /**
       * Set when the framework asks for a non-configuration instance, which happens during a
       * configuration change, and cleared again in onPause.
       */
      private boolean configChanging;
      protected RecyclerView recyclerView;
      protected LinearLayoutManager layoutManager;
      /**
       * The refresh action from the options menu; null before the menu is built or when
       * needRefresh removed it, in which case toggleRefreshAction records progressWhenReady
       * instead.
       */
      private MenuItem refreshMenuItem;
      /**
       * Remembers that a refresh spinner was requested before the menu existed, so
       * onCreateOptionsMenu can expand the action once it is built; also kept across recreation.
       */
      private boolean progressWhenReady;
      /**
       * Decides whether the refresh item stays in the options menu; it is set for expandable
       * playlists and saved with the instance state.
       */
      private boolean needRefresh;
      /**
       * True while the track info dialog should be showing. Both dialog buttons clear it, and
       * onPrepareDialog fills the dialog only while it is true.
       */
      boolean showingTrackInfo;
      /**
       * This screen's playlist. onServiceConnected may replace it with the service's own instance
       * when both describe the same list, so changes made through either reference affect the same
       * object.
       */
      private Playlist playlist;
      /**
       * Cleared when the cache service disconnects.
       */
      private TrackInfoLoader pendingCacheSession;
      /**
       * View references are found lazily and set back to null in onStop, so each start looks them
       * up again.
       */
      private SeekBar seekBar;
      private TextView currentTimeView;
      private TextView totalTimeView;
      private TextView trackTitleView;
      private ImageButton playButton;
      private ImageButton pauseButton;
      /**
       * Starts at -1 and is passed to TrackLabels.getLabel to build the fallback share text when
       * no track description is available.
       */
      int selectedIndex = -1;
      /**
       * Ringtone request carried across the permission dialogs and the system settings screen: the
       * type is 1 for ringtone, 2 for notification and 3 for alarm, and -1 in either field means
       * nothing is pending.
       */
      private int pendingRingtoneType = -1;
      private int pendingRingtoneIndex = -1;
      /**
       * Read from PodcastPreferences on every onStart.
       */
      private PlayerType playerType = PlayerType.STREAM;
      /**
       * One Toast reused by showToast, so a new message replaces the one on screen instead of
       * queuing behind it.
       */
      private Toast toast = null;

      /**
       * Default colours until applyThemeColors works them out from the toolbar theme; accent marks
       * active controls, secondary marks inactive indicators.
       */
      private int accentColor = 0xdfffffff;
      private int secondaryColor = 0xdfffffff;

      /**
       * serviceBinding is set as soon as bindService is called, so onStart does not bind a second
       * time while a bind is still in progress; onStop clears both flags when it unbinds.
       */
      private boolean serviceBound = false;
      private boolean serviceBinding = false;
      /**
       * Switches for the row context menu and the share action. onContextItemSelected checks them
       * again before acting on a choice.
       */
      private boolean showRingtoneMenu = true;
      private boolean showNotificationMenu = true;
      private boolean showAlarmMenu = true;
      private boolean showShareMenu = true;
      private boolean showShareAction = true;
      /**
       * Phase of the blinking time label; each blinker tick shows the label when this is true and
       * hides it otherwise, then flips it.
       */
      private boolean blinkVisible = false;
      /**
       * Created with no looper argument, so it posts to the thread that constructs the activity;
       * lookup results are handed to the UI through it.
       */
      private final Handler handler = new Handler();
      /**
       * Display rotation recorded in onCreate.
       */
      private int rotation = -1;
      /**
       * Track index from the "AutoPlayTrack" extra on a fresh start, or -1 for none. The first of
       * refreshList or onServiceConnected that can act on it plays it and resets it to -1, so it
       * is used at most once.
       */
      private int autoPlayTrack = -1;

      /**
       * Lower-cases the activity type, so the result is "audio_event".
       */
      private static String getEventName() {
            String activityType = "Audio";
            String prefix = activityType.toLowerCase();
            return prefix + "_event";
      }

      /**
       * Only MEDIA_MOUNTED counts; a read-only or removed card yields false, which setItemAsSound
       * reports to the user.
       */
      private static boolean isStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
      }

      @Override
      protected final String getActivityType() {
            return "Audio";
      }

      @Override
      public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
      }

      @Override
      protected final String getActivityTitle() {
            return getString(R.string.Audio604087_activity_title);
      }

      @Override
      protected final boolean checkAccess() {
            // The key "none" is passed as the access requirement for this screen.
            return adHelper.isAllowed(this, "none");
      }

      @Override
      public final void refreshAds() {
            // The base refresh runs first, then the content-area banner is loaded into
            // contentAdLayout.
            super.refreshAds();
            AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      }

      /**
       * False for a null string or one equal to lastBadHtml, true otherwise. For example, with
       * lastBadHtml null, any non-null URI counts as new.
       */
      private boolean isNewHtml(String html) {
            boolean newHtml = html != null && !html.equals(lastBadHtml);
            return newHtml;
      }

      /**
       * The mode is applied to this screen's playlist and to the service's playlist, then shown on
       * the icon, persisted under "PLAYLIST_MODE" and, if feedback is non-empty, toasted.
       */
      private void setShuffleMode(Playlist.ShuffleMode mode,String feedback) {
            if (playlist != null) {
                  playlist.shuffleMode = mode;
                  if (mode == Playlist.ShuffleMode.SHUFFLE)
                        playlist.shuffle();
            }

            // Update the service's playlist as well.
            Playlist activePlaylist = null;
            if (audioService != null)
                  activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                  activePlaylist.shuffleMode = mode;
                  // The service's list is reshuffled only when it is not already in the same order
                  // as the local one. If both are the same shuffled object, no second shuffle
                  // runs, so the order that was just drawn survives.
                  if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !activePlaylist.hasSameOrder(playlist))) {
                        activePlaylist.shuffle();
                  }
            }

            updateShuffleIcon(mode);

            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                  SharedPreferences.Editor editor = prefs.edit();
                  if (editor != null) {
                        editor.putString("PLAYLIST_MODE", mode.name());
                        // commit writes synchronously, so the mode is on disk before any later
                        // read through loadShuffleMode.
                        editor.commit();
                  }
            }

            if (feedback != null && feedback.length() > 0) {
                  showToast(feedback);
            }
      }

      /**
       * Sequential and unknown modes show the plain icon tinted with the secondary colour; shuffle
       * keeps whichever drawable is already set and only tints it with the accent colour.
       */
      private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
            ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
            if (shuffleButton != null) {
                  switch (shuffleMode) {
                        case SEQUENTIAL:
                              shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                              shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                              break;
                        case SHUFFLE:
                              shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                              break;
                        default:
                              shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                              shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                              break;
                  }
            }
      }

      /**
       * Off shows the plain repeat icon in the secondary colour, repeat-one swaps to the
       * repeat-one drawable, and repeat-all keeps the plain drawable; both repeat modes end up
       * tinted with the accent colour.
       */
      private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
            ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
            if (repeatButton != null) {
                  switch (repeatMode) {
                        case OFF:
                            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                            break;
                        case ONE_TRACK:
                            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                            break;
                        case ALL_TRACKS:
                            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                            repeatButton.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
                            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                            break;
                        default:
                            repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                            break;
                  }
            }
      }

      /**
       * The service receives the mode first so playback follows it at once, then the local
       * playlist, the icon and the "REPEAT_MODE" preference are updated in turn.
       */
      private void setRepeatMode(Playlist.RepeatMode mode,String feedback) {
            if (audioService != null) {
                  audioService.setRepeatMode(mode);
            }
            if (playlist != null)
                  playlist.repeatMode = mode;
            updateRepeatIcon(mode);
            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                  SharedPreferences.Editor editor = prefs.edit();
                  if (editor != null) {
                        editor.putString("REPEAT_MODE",mode.name());
                        editor.commit();
                  }
            }
            if (feedback != null && feedback.length() > 0) {
                  showToast(feedback);
            }
      }

      @Override
      public void onDestroy() {
            // Cancelling the lookup stops a late result from posting a dialog to a destroyed
            // screen.
            if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
            }
            // Stopping the blinker ends its repeated callbacks that change currentTimeView.
            if (titleBlinker != null) {
                  titleBlinker.stop();
            }
            pendingTrackItem = null;
            audioService = null;

            super.onDestroy();
      }

      private SharedPreferences getPrefs() {
            // A named preferences file, so the shuffle and repeat modes survive across instances
            // of this screen; the list position is kept separately in getPreferences.
            return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", Context.MODE_PRIVATE);
      }

      private Playlist.RepeatMode getRepeatMode() {
        // Prefer the saved repeat mode.
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
          if (playlist != null) {
            result = playlist.repeatMode;
          } else if (audioService != null) {
            result = audioService.getRepeatMode();
          } else {
            result = Playlist.RepeatMode.OFF;
          }
        }
        return result;
      }

      private Playlist.ShuffleMode getShuffleMode() {
        // Prefer the saved shuffle mode.
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
          if (playlist != null) {
            result = playlist.shuffleMode;
          } else if (audioService != null) {
            result = audioService.getShuffleMode();
          } else {
            result = Playlist.ShuffleMode.SEQUENTIAL;
          }
        }
        return result;
      }

      private Playlist.RepeatMode loadRepeatMode() {
            SharedPreferences prefs = getPrefs();
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // RepeatMode constant.
            return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
      }

      private Playlist.ShuffleMode loadShuffleMode() {
            SharedPreferences prefs = getPrefs();
            // Same rule as loadRepeatMode: the stored string must be a ShuffleMode constant name
            // or valueOf throws.
            return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
      }

      private void showConfirmDialog(String message,
                                     android.content.DialogInterface.OnClickListener clickListener,
                                     android.content.DialogInterface.OnCancelListener cancelListener) {
            // Both buttons share one click listener, which tells them apart by the which argument;
            // the cancel listener covers the back key and touches outside the dialog.
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
            dlgBuilder.setMessage(message)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setNegativeButton(android.R.string.cancel, clickListener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
      }

      private boolean canWriteSettings() {
            boolean canWrite = true;
            // The per-app write-settings check exists from API 23 (M); older systems grant it with
            // the install, so true is returned there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                  canWrite = Settings.System.canWrite(this);
            }
            return canWrite;
      }

      private void requestSettingsPermission(int ringtoneType,int index) {
            // The request is stored first, because the decision arrives later, either in the
            // dialog callback or in onActivityResult after the system screen returns.
            pendingRingtoneType = ringtoneType;
            pendingRingtoneIndex = index;
            showConfirmDialog(getString(R.string.write_settings_permission_request)
                    ,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                              switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                          // Opens the system screen where the user grants this
                                          // package the right to change system settings; request
                                          // code 50 is what onActivityResult checks for.
                                          Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                                          startActivityForResult(intent,50);
                                          break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                          // Any outcome other than OK drops the pending request,
                                          // so a later result with code 50 finds nothing to
                                          // continue.
                                          pendingRingtoneType = -1;
                                          pendingRingtoneIndex = -1;
                                          break;
                              }
                        }
                    }
                    , new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                              pendingRingtoneType = -1;
                              pendingRingtoneIndex = -1;
                        }
            });
      }

      private boolean hasCellularPhone() {
            // Starts as true, so a missing TelephonyManager is treated as a phone; only
            // PHONE_TYPE_NONE reports that the device cannot ring.
            boolean result = true;
            TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                  int phoneType = tm.getPhoneType();
                  result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
            }
            return result;
      }

      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            // The settings screen reports no grant in its result code, so the permission is
            // checked again here. If it was granted, the chain moves on to the storage permission
            // for the stored request; otherwise the request is dropped.
            if (requestCode == 50) {
                  if (canWriteSettings()) {
                        if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1)
                              requestStoragePermission(pendingRingtoneType,pendingRingtoneIndex);
                  } else {
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                  }
            }
            // The base class still receives every result, including code 50.
            super.onActivityResult(requestCode,resultCode,intent);
      }

      /**
       * Maps a RingtoneManager type to its label for messages; any other value throws
       * IllegalArgumentException.
       */
      private String soundTypeName(int soundType) {
            String soundTypeName;
            switch (soundType) {
                  case RingtoneManager.TYPE_ALARM:
                        soundTypeName = getString(R.string.alarm_sound);
                        break;
                  case RingtoneManager.TYPE_NOTIFICATION:
                        soundTypeName = getString(R.string.notification_sound);
                        break;
                  case RingtoneManager.TYPE_RINGTONE:
                        soundTypeName = getString(R.string.ringtone);
                        break;
                  default:
                        throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            }
            return soundTypeName;
      }


      /**
       * Checks run in order: storage mounted, playlist present, valid index, not a live stream,
       * and a phone for ringtones. Each failure shows a long toast and returns; when all pass, the
       * item, the playlist folder and the type go to SetRingtoneService, which does the work in
       * the background.
       */
      private void setItemAsSound(int itemIndex,int ringType) {
            if (!isStorageMounted()) {
                  Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,soundTypeName(ringType)),Toast.LENGTH_LONG).show();
                  return;
            }
            if (playlist == null) {
                  Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                  return;
            }
            AudioItem selectedAudio = null;
            if (playlist.isValidIndex(itemIndex))
                  selectedAudio = playlist.getItem(itemIndex);
            if (selectedAudio == null) {
                  Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                  return;
            }
            if (selectedAudio.type.isLiveStream()) {
                  Toast.makeText(this,getString(R.string.unable_to_set_live_stream,soundTypeName(ringType)),Toast.LENGTH_LONG).show();
                  return;
            }
            // Only the ringtone type needs a phone; notification and alarm sounds are allowed on
            // devices without one.
            if (!hasCellularPhone() && ringType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                  return;
            }

            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM",selectedAudio);
            setRingtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
            setRingtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE",ringType);
            startService(setRingtoneIntent);
      }

      /**
       * The ringtone type (1 to 3) doubles as the permission request code, so
       * onRequestPermissionsResult knows which sound to set without further state, while the row
       * index waits in pendingRingtoneIndex.
       */
      private void requestStoragePermission(int ringtoneType,int index) {
            pendingRingtoneType = ringtoneType;
            pendingRingtoneIndex = index;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                  // When the system says a rationale is due, because the user refused before, the
                  // confirm dialog explains the reason before the system prompt is shown again.
                  if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showConfirmDialog(getString(R.string.file_save_permission_request)
                                ,new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,int which) {
                                          switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                      ActivityCompat.requestPermissions(Audio604087.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                                      break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                default:
                                                      pendingRingtoneType = -1;
                                                      pendingRingtoneIndex = -1;
                                                      break;
                                          }
                                    }
                                }
                                ,new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                          pendingRingtoneType = -1;
                                          pendingRingtoneIndex = -1;
                                    }
                                });
                  } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
                  }
            } else {
                  // Permission already held: the type code is mapped to its RingtoneManager
                  // constant and applied at once, after which the pending request is cleared.
                  switch (ringtoneType) {
                        case 1:
                        {
                              setItemAsSound(index,RingtoneManager.TYPE_RINGTONE);
                              break;
                        }
                        case 2:
                        {
                              setItemAsSound(index,RingtoneManager.TYPE_NOTIFICATION);
                              break;
                        }
                        case 3:
                        {
                              setItemAsSound(index,RingtoneManager.TYPE_ALARM);
                              break;
                        }
                  }
                  pendingRingtoneType = -1;
                  pendingRingtoneIndex = -1;
            }
      }

      @Override
      public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
            switch (requestCode) {
                  case 1: {
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                              setItemAsSound(pendingRingtoneIndex,RingtoneManager.TYPE_RINGTONE);
                        }
                        break;
                  }
                  case 2: {
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                              setItemAsSound(pendingRingtoneIndex,RingtoneManager.TYPE_NOTIFICATION);
                        }
                        break;
                  }
                  case 3: {
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                              setItemAsSound(pendingRingtoneIndex,RingtoneManager.TYPE_ALARM);
                        }
                        break;
                  }
                  default: {
                        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                        break;
                  }
            }
            // The pending request is cleared after every result, including codes handled by the
            // base class.
            pendingRingtoneType = -1;
            pendingRingtoneIndex = -1;
      }

      private void updatePlayPauseButtons(boolean playing) {
            // The pause button appears only when playback is running and the service holds this
            // screen's playlist; exactly one of the two buttons is visible whenever both are
            // found.
            boolean showPause = playing && isPlayingThisPlaylist();
            if (playButton == null) {
                  playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                  if (showPause) {
                        playButton.setVisibility(View.GONE);
                  } else {
                        playButton.setVisibility(View.VISIBLE);
                  }
            }
            if (pauseButton == null) {
                  pauseButton = (ImageButton)findViewById(R.id.pause);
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
       * After stopping, the label is forced visible, so a blink halted during its hidden phase
       * does not leave the time missing.
       */
      private void stopTitleBlink() {
            if (titleBlinker != null && currentTimeView != null) {
                  titleBlinker.stop();
                  currentTimeView.setVisibility(View.VISIBLE);
            }
      }

      // Blinks the current time while playback is paused.
      private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                  if (currentTimeView != null) {
                        // Each tick applies the current phase and then flips it, so the label
                        // alternates between visible and invisible on every run.
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                  }
            }
      });

      /**
       * Empty or null messages are ignored. The toast is created once with empty text and then
       * only has its text replaced.
       */
      private void showToast(String message) {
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

      @Override
      protected final void applyColors(int musicControlsColor,int toolbarThemeColor) {
            // Opaque white means no colour was chosen for the controls bar, so its background is
            // left as it is.
            if (musicControlsColor != 0xffffffff) {
                  this.musicControlsColor = musicControlsColor;
                  LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
                  if (musicControls != null) {
                        musicControls.setBackgroundColor(this.musicControlsColor);
                  }
            }
            // The toolbar colour is passed on with the same meaning for white.
            applyThemeColors(toolbarThemeColor);
      }

      private void applyThemeColors(int toolbarThemeColor) {
            // With white, meaning "use the theme", the accent becomes the text colour of the
            // toolbar theme; if the theme attribute cannot be resolved, the accent keeps its
            // earlier value. Any other colour becomes the accent directly.
            if (toolbarThemeColor == 0xffffffff) {
                  int defaultToolbarThemeId = ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
                  if (defaultToolbarThemeId != 0) {
                        toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this,defaultToolbarThemeId));
                        accentColor = toolbarThemeColor;
                  }
            } else {
                  accentColor = toolbarThemeColor;
            }
            // Secondary starts equal to the accent and is then replaced by the theme's secondary
            // text colour when the toolbar theme resolves, with the accent given as the fallback.
            secondaryColor = accentColor;
            int toolbarThemeId = ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                  secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this,toolbarThemeId),accentColor);
            }

            // Each control is looked up again here instead of using the cached fields, so this
            // also works before those fields are set, as in onCreate.
            ImageView playButton = (ImageView)findViewById(R.id.play);
            if (playButton != null) {
                  playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }

            ImageView pauseButton = (ImageView)findViewById(R.id.pause);
            if (pauseButton != null) {
                  pauseButton.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
            }

            TextView titleText = (TextView)findViewById(R.id.track_title);
            if (titleText != null) {
                  titleText.setTextColor(accentColor);
            }

            TextView currentText = (TextView)findViewById(R.id.time_current);
            if (currentText != null) {
                  currentText.setTextColor(accentColor);
            }

            ImageView prevButton = (ImageView)findViewById(R.id.prev);
            if (prevButton != null) {
                  prevButton.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
            }

            ImageView nextButton = (ImageView)findViewById(R.id.next);
            if (nextButton != null) {
                  nextButton.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
            }

            ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
            if (shuffleButton != null) {
                  shuffleButton.setColorFilter(secondaryColor,PorterDuff.Mode.SRC_IN);
            }

            ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
            if (repeatButton != null) {
                  repeatButton.setColorFilter(secondaryColor,PorterDuff.Mode.SRC_IN);
            }

            TextView totalText = (TextView)findViewById(R.id.time_total);
            if (totalText != null) {
                  totalText.setTextColor(accentColor);
            }
      }

      private void setTrackTitle(String text) {
            // The text is stored even when the view cannot be found, so later comparisons and the
            // saved state still see it.
            statusText = text;
            if (trackTitleView == null) {
                  trackTitleView = (TextView)findViewById(R.id.track_title);
            }
            if (trackTitleView != null)
                  trackTitleView.setText(text);
      }

      /**
       * Polls the service once a second while it plays. It reposts itself only while isPlaying is
       * true, so the loop ends at the first tick after playback pauses or stops; a position of -1
       * shows "0:00".
       */
      private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                  if (audioService == null)
                        return;
                  if (seekBar != null) {
                        int pos = audioService.getCurrentPosition();
                        if (pos != -1) {
                              seekBar.setProgress(pos);
                              setCurrentTime(TimeFormatter.format(pos));
                        } else {
                              seekBar.setProgress(pos);
                              setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                              // Posted on the seek bar so the runnable runs on the UI thread
                              // through the view's own queue.
                              seekBar.postDelayed(progressUpdater,1000L);
                        }
                  }
            }
      };

      private void setTotalTime(String text) {
            // Found lazily and cached until onStop clears the view references.
            if (totalTimeView == null) {
                  totalTimeView = (TextView)findViewById(R.id.time_total);
            }
            if (totalTimeView != null)
                  totalTimeView.setText(text);
      }

      private void setCurrentTime(String text) {
            if (currentTimeView == null) {
                  currentTimeView = (TextView)findViewById(R.id.time_current);
            }
            if (currentTimeView != null)
                  currentTimeView.setText(text);
      }

      private void toggleRefreshAction() {
            // When the menu item exists its action view is expanded now; when it does not,
            // progressWhenReady makes onCreateOptionsMenu expand it later.
            boolean needSpinner = true;
            if (refreshMenuItem != null) {
                  MenuItemCompat.expandActionView(refreshMenuItem);
                  needSpinner = false;
            }
            this.progressWhenReady = needSpinner;
      }

      private void stopRefreshAction() {
            if (refreshMenuItem != null) {
                  MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Clearing the flag stops a menu built later from showing a spinner that is no longer
            // wanted.
            progressWhenReady = false;
      }

      /**
       * The manager receives its starting playlist through the static setCurrentPlaylist slot,
       * carrying the name, saved modes and owner class, and the track arrays by resource id.
       * Because SAVE_AFTER_EXPANDING is true, the manager writes the playlist file itself, and its
       * PLAYLIST_EXPANDED broadcast brings the result back.
       */
      private void expandPlaylist() {
            // The application context is used for the intent, so it does not refer to this
            // activity.
            Intent expandIntent = new Intent("com.mivorio.dev528355.app507036.Audio604087.PlaylistManager.action.EXPAND",null,getApplicationContext(),Audio604087_PlaylistManager.class);
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.name = "Audio604087/playlist_114";
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.ownerClass = getClass().getName();
            Audio604087_PlaylistManager.setCurrentPlaylist(expander.build());
            expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604087_track_files);
            expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604087_track_titles);
            expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604087_track_descriptions);
            expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604087_track_types);
            expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604087_playlist.json");
            expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
            startService(expandIntent);
            toggleRefreshAction();
      }

      /**
       * Asks the manager to read the saved playlist file, accepting it only if it is no older than
       * validTime milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
       */
      private void loadPlaylist(long validTime) {
            Intent loadIntent = new Intent("com.mivorio.dev528355.app507036.Audio604087.PlaylistManager.action.LOAD",null,this,Audio604087_PlaylistManager.class);
            loadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604087_playlist.json");
            loadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", validTime);
            startService(loadIntent);
      }

      private void savePlaylist() {
            Intent saveIntent = new Intent("com.mivorio.dev528355.app507036.Audio604087.PlaylistManager.action.SAVE",null,this,Audio604087_PlaylistManager.class);
            saveIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio604087_playlist.json");
            // The list is handed over through the static slot before the service starts, because
            // the save intent itself carries only the file name.
            Audio604087_PlaylistManager.setCurrentPlaylist(playlist);
            startService(saveIntent);
      }

      private void restoreListPosition() {
            // getPreferences uses the file private to this activity class; with nothing saved, the
            // list scrolls to row 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                  int listIndex = prefs.getInt("listIndex",0);
                  if (layoutManager != null)
                        layoutManager.scrollToPosition(listIndex);
            }
      }

      private void saveListPosition() {
            if (layoutManager != null) {
                  // No row is fully visible when the list is empty or a single row is taller than
                  // the screen; -1 is then stored as 0 so restoring never scrolls to an invalid
                  // position.
                  int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
                  if (listIndex == -1)
                        listIndex = 0;
                  SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                  if (prefs != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        if (editor != null) {
                              editor.putInt("listIndex",listIndex);
                              if (playlist != null) {
                                    // The player state and current index are stored next to the
                                    // list position.
                                    editor.putString("playerState",playlist.playerState.name());
                                    editor.putInt("currentTrack",playlist.getCurrentIndex());
                              }
                              editor.commit();
                        }
                  }
            }
      }

      private void refreshList() {
            if (recyclerView == null)
                  return;

            // The adapter is created once; after that only its playlist is swapped, so the same
            // RecyclerView keeps its adapter.
            if (recyclerView.getAdapter() == null) {
                  recyclerView.setAdapter(new PlaylistAdapter(this,this,this,playlist,R.layout.audio_list_row_audio604087));
            } else {
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null)
                        adapter.setPlaylist(playlist);
            }
            restoreListPosition();
            // Auto-play waits until both the playlist and the service exist. For example, with
            // autoPlayTrack 2 and the service paused on another list, track 2 plays; if the
            // service is playing another list, nothing interrupts it, but the request is still
            // consumed.
            if (playlist != null && audioService != null) {
                  if (autoPlayTrack >= 0) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                              playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                  } else {
                        // Without a pending request the method returns early, leaving
                        // autoPlayPending untouched.
                        if (!autoPlayPending)
                              return;
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                              playTrack(0);
                        }
                  }
                  autoPlayPending = false;
            }
      }

      // Hands a freshly loaded playlist to the service, keeping the service's current track.
      private void syncServicePlaylist(Playlist loadedPlaylist) {
            // Without a bound service or a loaded list nothing changes. When the service has no
            // playlist yet, the loaded copy is handed over as it is.
            if (audioService != null && loadedPlaylist != null) {
                  Playlist servicePlaylist = audioService.getPlaylist();
                  if (servicePlaylist != null) {
                        Playlist.sync();
                        // The caller has already made the loaded copy this screen's playlist, so a
                        // match means nothing needs reconciling. A service playing a different
                        // playlist keeps it and does not receive the loaded copy.
                        if (!servicePlaylist.matches(playlist)) {
                              if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                                    return;
                              }
                              // The service's own index is trusted only while, in the loaded copy,
                              // it points at the item the service reports as current. Otherwise
                              // the item is looked up in the loaded copy, first as an item and
                              // then by URL. For example, if the file moved the current track from
                              // position 3 to 5, the lookup yields 5.
                              int playIndex = servicePlaylist.getCurrentIndex();
                              if (playIndex == -1 || !AudioItem.areSame(loadedPlaylist.getItem(playIndex),audioService.getCurrentItem())) {
                                    AudioItem currentItem = audioService.getCurrentItem();
                                    if (currentItem != null) {
                                          playIndex = loadedPlaylist.indexOf(currentItem);
                                          if (playIndex == -1) {
                                                playIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                                          }
                                    } else {
                                          playIndex = -1;
                                    }
                              }
                              // An index that is still -1, or otherwise invalid, leaves the loaded
                              // copy's own current index as it was.
                              if (loadedPlaylist.isValidIndex(playIndex)) {
                                    loadedPlaylist.setCurrentIndex(playIndex);
                              }
                        }
                        // The loaded copy takes over the service's playback state, so the UI built
                        // from it shows what is actually playing.
                        loadedPlaylist.playerState = audioService.getState();
                  }
                  audioService.setPlaylist(loadedPlaylist);
                  // A new playlist starts with a fresh retry count.
                  audioService.retryCount = 0;
            }
      }

      /**
       * False when the cache service is not bound or the name is null or empty; otherwise the file
       * path from the cache service is checked on disk.
       */
      private boolean isCachedFilePresent(String fileName) {
            return audioCacheService != null && fileName != null && fileName.length() > 0
                    && new File(audioCacheService.getFilePath(fileName)).exists();
      }

      private boolean isPlayingThisPlaylist() {
            // A missing service or local playlist counts as not playing this playlist, which also
            // makes the broadcast receiver ignore service events.
            boolean result = false;
            if (audioService != null && playlist != null) {
                  Playlist servicePlaylist = audioService.getPlaylist();
                  result = playlist.isSamePlaylist(servicePlaylist);
            }
            return result;
      }

      private void playTrack(int trackIndex) {
          // The local cursor moves even if nothing can play, so the list highlights the chosen
          // row.
          if (playlist != null) {
                playlist.setCurrentIndex(trackIndex);
          }

          AudioItem trackItem = null;
          // The track is read through the adapter rather than the playlist, so recyclerView and
          // its adapter must exist; a null item or a missing service means no playback starts.
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null)
                trackItem = adapter.getItem(trackIndex);
          if (trackItem != null && audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                // Auto-resume is switched off so this explicit choice is not replaced by resuming
                // an earlier track.
                audioService.setAutoResume(false);

                // The play action and the service class come from the bound service, and the same
                // intent is reused below for binding, so starting and binding reach one service.
                Intent serviceIntent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);

                // Reset view references after tracks have changed.
                trackTitleView = null;

                // A service that is not yet bound is bound with the play intent;
                // onServiceConnected then refreshes the views. A bound service gets its views
                // refreshed right away.
                if (!serviceBound) {
                        serviceBinding = true;
                        bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                        // Refresh the media player views directly.
                        refreshPlaybackUi();
                }
          }
      }

      @Override
      public final void onCreateItemContextMenu(ContextMenu menu,int position) {
            if (playlist != null && playlist.isValidIndex(position)) {
                  AudioItem menuItem = playlist.getItem(position);
                  if (menuItem != null) {
                        menu.setHeaderTitle(menuItem.title);
                        menu.add(6,position, 0, R.string.audio_context_menu_track_info);
                  } else {
                        menu.setHeaderTitle(R.string.audio_context_menu_title);
                  }
                  // The ringtone entry appears only on devices that can take calls.
                  if (showRingtoneMenu && hasCellularPhone()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                  }
                  if (showNotificationMenu) {
                        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                  }
                  if (showAlarmMenu) {
                        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                  }
                  if (showShareMenu) {
                        menu.add(4, position, 0, R.string.audio_context_menu_share);
                  }
            }
      }

      @Override
      public boolean onContextItemSelected(MenuItem item) {
            // The item id is the row position; -1 marks an entry not created for a row, which goes
            // to the base class.
            int index = item.getItemId();
            if (index == -1) {
                  return super.onContextItemSelected(item);
            }

            switch (item.getGroupId()) {
                  case 6:
                  {
                        if (playlist != null) {
                              AudioItem infoItem = playlist.getItem(index);
                              if (infoItem != null) {
                                    // Showing dialog 3 triggers onPrepareDialog(3), which starts
                                    // the lookup for this stored item.
                                    pendingTrackItem = infoItem;
                                    showDialog(3);
                              }
                        }
                        break;
                  }
                  case 1:
                  {
                        if (showRingtoneMenu) {
                              // Writing a system sound first needs the settings permission, then
                              // storage; without the former the settings screen is shown first and
                              // onActivityResult continues the chain.
                              if (canWriteSettings()) {
                                    requestStoragePermission(1,index);
                              } else {
                                    requestSettingsPermission(1,index);
                              }
                        }
                        break;
                  }
                  case 2:
                  {
                        if (showNotificationMenu) {
                              if (canWriteSettings()) {
                                    requestStoragePermission(2,index);
                              } else {
                                    requestSettingsPermission(2,index);
                              }
                        }
                        break;
                  }
                  case 3:
                  {
                        if (showAlarmMenu) {
                              if (canWriteSettings()) {
                                    requestStoragePermission(3,index);
                              } else {
                                    requestSettingsPermission(3,index);
                              }
                        }
                        break;
                  }
                  case 4:
                  {
                        if (showShareMenu) {
                              String message = null;
                              Intent shareIntent = null;
                              if (playlist != null) {
                                    AudioItem shareItem = playlist.getItem(index);
                                    if (shareItem != null) {
                                          message = describeTrack(shareItem);
                                          if (message.length() == 0) {
                                                // When the description comes back empty, the share
                                                // text falls back to the label for selectedIndex.
                                                message = getString(R.string.listening_to,TrackLabels.getLabel(this,selectedIndex));
                                          }
                                          shareIntent = new Intent(Intent.ACTION_SEND);
                                          shareIntent.setType("text/plain");
                                          shareIntent.putExtra(Intent.EXTRA_TEXT,message);
                                    } else {
                                          Toast.makeText(this,R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                              } else {
                                    Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                              }
                              if (shareIntent != null)
                                    startActivity(shareIntent);
                        }
                        break;
                  }
                  case 11:
                  {
                        // Download the track, then play it.
                        if (playlist != null) {
                              AudioItem downloadItem = playlist.getItem(index);
                              if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                                    // Two separate ids, for this play intent and for the nested
                                    // load intent below, because PendingIntents that differ only
                                    // in extras are treated as the same, and sharing a request
                                    // code would reuse the earlier intent's extras.
                                    int requestCode = IdGenerator.next();
                                    Playlist currentPlaylist = playlist;
                                    String title = downloadItem.title;
                                    Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY",null,this,AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX",index);
                                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE",0);
                                    if (currentPlaylist != null) {
                                          playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID",currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",Audio604087_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                          playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE",title);
                                    }
                                    // The play intent carries a second PendingIntent that reloads
                                    // this screen's playlist file, so playback can rebuild the
                                    // list when it starts after the download.
                                    Intent loadIntent = Audio604087_PlaylistManager.createLoadIntent(this,"Audio604087_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",PendingIntent.getService(this,IdGenerator.next(),loadIntent,0));
                                    PendingIntent autoPlayIntent = PendingIntent.getService(this,requestCode,playIntent,0);
                                    if (autoPlayIntent != null) {
                                          // A bound cache service downloads directly with the
                                          // auto-play intent; otherwise the cache service is
                                          // started with the same data as extras.
                                          if (audioCacheService != null) {
                                                audioCacheService.download(downloadItem.uri,false,true,autoPlayIntent);
                                          } else {
                                                Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI",downloadItem.uri);
                                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY",true);
                                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT",autoPlayIntent);
                                                startService(cacheIntent);
                                          }
                                          String eventName = getEventName();
                                          String screenName = getString(R.string.Audio604087_activity_title);
                                          Analytics.logEvent("Audio","Play","Audio604087");
                                    } else {
                                          Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
                                    }
                              }
                        }
                        break;
                  }
                  case 12:
                  {
                        if (playlist != null) {
                              AudioItem downloadItem = playlist.getItem(index);
                              if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                                    // Download only, with no auto-play intent; a bound service is
                                    // called directly, otherwise an intent with AUTOPLAY false is
                                    // sent.
                                    if (audioCacheService != null) {
                                          audioCacheService.startDownload(downloadItem.uri);
                                    } else {
                                          Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                                          cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI",downloadItem.uri);
                                          cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY",false);
                                          startService(cacheIntent);
                                    }
                              }
                        }
                        break;
                  }
                  case 13:
                  {
                        // Cancelling needs the bound service; without one the choice is silently
                        // ignored.
                        if (playlist != null && audioCacheService != null) {
                              AudioItem stopItem = playlist.getItem(index);
                              if (stopItem != null) {
                                    audioCacheService.cancelDownload(stopItem.uri);
                              }
                        }
                        break;
                  }
                  case 14:
                  case 15:
                  {
                        // Groups 14 and 15 both start the row through the same path as a tap.
                        playTrack(index);
                        String eventName = getEventName();
                        String screenName = getString(R.string.Audio604087_activity_title);
                        Analytics.logEvent("Audio","Play","Audio604087");
                        break;
                  }
                  case 16:
                  {
                        if (audioService != null && playlist != null) {
                              boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                              // Pause reaches the service only when it holds this playlist and the
                              // row is its current track; other rows do nothing.
                              if (playingThisPlaylist && playlist.isCurrentIndex(index)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);

                                    // Like pause, stop is sent only for the current track of the
                                    // playlist the service is playing.
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(pauseIntent);
                              }
                        }
                        break;
                  }
                  case 17:
                  {
                        if (audioService != null && playlist != null) {
                              boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                              if (playingThisPlaylist && playlist.isCurrentIndex(index)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);

                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(stopIntent);
                              }
                        }
                        break;
                  }
                  case 18:
                  {
                        if (audioService != null && playlist != null) {
                              boolean needUpdate = false;
                              boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                              // For the current track the player seeks to 0 and the cached
                              // position is reset; for any other row only the cached position is
                              // reset, which needs the cache service. The rows are redrawn
                              // whenever something was reset.
                              if (playingThisPlaylist && playlist.isCurrentIndex(index)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                          audioCacheService.setPosition(playlist.getUri(index),0);
                                    }
                                    needUpdate = true;
                              } else if (audioCacheService != null) {
                                    audioCacheService.setPosition(playlist.getUri(index),0);
                                    needUpdate = true;
                              }
                              if (needUpdate) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                          adapter.notifyDataSetChanged();
                              }
                        }
                        break;
                  }
                  case 19:
                  {
                        if (playlist != null) {
                              AudioItem deleteItem = playlist.getItem(index);
                              if (deleteItem != null) {
                                    // A bound cache service deletes the entry directly; otherwise
                                    // a DELETE intent carries the URI.
                                    if (audioCacheService != null) {
                                          audioCacheService.deleteCacheEntry(deleteItem.uri);
                                    } else {
                                          Intent deleteIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                          deleteIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", deleteItem.uri);
                                          startService(deleteIntent);
                                    }
                              }
                        }
                        break;
                  }
                  default:
                  {
                        // Unknown groups go to the base class; every handled group falls through
                        // to return true.
                        return super.onContextItemSelected(item);
                  }
            }
            return true;
      }

      /**
       * Builds "title (artist, album, year)" with missing parts left out, appends the URI for
       * remote items, and falls back to the URI alone without a title; the result is wrapped in
       * the listening_to string. For example, title "Song", artist "A" and year "1999" give "Song
       * (A, 1999)".
       */
      private String describeTrack(AudioItem item) {
            String trackInfo = "";
            if (item != null) {
                  String title = item.title;
                  if (title != null && title.length() > 0) {
                        String artist = item.artist;
                        String album = item.album;
                        String year = item.year;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasYear = year != null && year.length() > 0;
                        // Parentheses are added only when at least one detail exists; a bare title
                        // stays unadorned.
                        if (hasArtist || hasAlbum || hasYear) {
                              trackInfo = title + " (";
                              if (hasArtist) {
                                    trackInfo += artist;
                                    if (hasAlbum) {
                                          trackInfo += ", " + album;
                                    }
                                    if (hasYear) {
                                          trackInfo += ", " + year;
                                    }
                              } else if (hasAlbum) {
                                    trackInfo += album;
                                    if (hasYear) {
                                          trackInfo += ", " + year;
                                    }
                              } else if (hasYear) {
                                    trackInfo += year;
                              }
                              trackInfo += ")";
                        } else {
                              trackInfo = title;
                        }
                        if (item.isRemote()) {
                              if (trackInfo.length() > 0)
                                    trackInfo += " ";

                              trackInfo += item.uri;
                        }
                  } else {
                        String url = item.uri;
                        if (url != null && url.length() > 0) {
                              trackInfo = item.uri;
                        }
                  }
            }
            String heading = getString(R.string.listening_to, trackInfo);
            return heading;
      }

       void showTrackInfo(final AudioItem trackItem,final TrackInfo2 trackInfo) {
            // The task and item are cleared first, so cancelling the progress dialog afterwards
            // has nothing to stop.
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
                  // Results may arrive from a background task, so the dialog work is posted to the
                  // handler and runs on the UI thread.
                  handler.post(new Runnable() {
                        @Override
                        public void run() {
                              // removeDialog dismisses the progress dialog and discards it, so the
                              // next showDialog(3) creates a fresh one.
                              removeDialog(3);
                              // TrackInfo2.empty() is compared by reference; only a real result
                              // fills the stream status text and appends the current song to the
                              // title after a blank line.
                              if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                                    String newLine = System.getProperty("line.separator");
                                    trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? (trackItem.title + newLine + newLine + trackInfo.getSongTitle()) : trackItem.title;
                                    String status = getString(trackInfo.status != 0 ? R.string.metadata_status_online
                                            : R.string.metadata_status_offline) + newLine;
                                    status += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine;
                                    status += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine;
                                    status += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine;
                                    status += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                                    trackInfoShoutcast = status;
                              } else {
                                    trackInfoTitle = trackItem.title;
                                    trackInfoShoutcast = "";
                              }
                              // The artist, album and year are cleared, so the dialog hides those
                              // sections for this lookup.
                              trackInfoArtist = "";
                              trackInfoAlbum = "";
                              trackInfoYear = "";
                              trackInfoDescription = trackItem.description;
                              trackInfoScrollY = 0;
                              showingTrackInfo = true;
                              showDialog(2);
                              isNewHtml(trackItem.uri);
                        }
                  });
            }
      }

      private void refreshPlaybackUi() {
            // The seek bar is looked up on every call, because onStop clears the cached reference.
            seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null) {
                  // Controls are live only when the service holds this playlist. Otherwise the bar
                  // is disabled, the times and title are reset, blinking stops and the rows are
                  // redrawn.
                  if (audioService != null && isPlayingThisPlaylist()) {
                        seekBar.setEnabled(true);
                        if (audioService.isPrepared()) {
                              seekBar.setMax(audioService.getDuration());
                              // The now-playing text replaces the title only when nothing
                              // meaningful is shown, so text set from a broadcast is not
                              // overwritten by an older value.
                              if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle(audioService.getNowPlayingText());
                              }
                              int position = audioService.getCurrentPosition();
                              String position_text;
                              if (position != -1) {
                                    seekBar.setProgress(position);
                                    position_text = TimeFormatter.format(position);
                              } else {
                                    seekBar.setProgress(0);
                                    position_text = "0:00";
                              }
                              setCurrentTime(position_text);
                              int duration = audioService.getDuration();
                              String duration_text;
                              if (duration != -1) {
                                    duration_text = TimeFormatter.format(duration);
                              } else {
                                    duration_text = "0:00";
                              }
                              setTotalTime(duration_text);
                              // Position polling starts only while the service is playing;
                              // progressUpdater reposts itself from then on.
                              if (audioService.isPlaying()) {
                                    seekBar.postDelayed(progressUpdater, 1000L);
                              }
                        } else {
                              seekBar.setProgress(0);
                        }
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                              @Override
                              public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // Only user drags seek. Progress set by code reports fromUser
                                    // as false and is ignored here, so the polling updates cause
                                    // no seek loop.
                                    if (fromUser) {
                                          if (audioService != null) {
                                                if (isPlayingThisPlaylist()) {
                                                      audioService.seekTo(progress);
                                                }
                                                setCurrentTime(TimeFormatter.format(progress));
                                          }
                                    }
                              }

                              @Override
                              public void onStartTrackingTouch(SeekBar seekBar) {
                              }

                              @Override
                              public void onStopTrackingTouch(SeekBar seekBar) {
                              }
                        });

                        // audioService is known to be non-null in this branch, which is why
                        // isPlaying can be called directly.
                        updatePlayPauseButtons(audioService.isPlaying());
                  } else {
                        seekBar.setEnabled(false);
                        seekBar.setProgress(0);
                        updatePlayPauseButtons(false);
                        setCurrentTime("0:00");
                        setTotalTime("0:00");
                        setTrackTitle(getString(R.string.no_track));
                        stopTitleBlink();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                              adapter.notifyDataSetChanged();
                        }
                  }
            }
      }

      /**
       * Binding completes here: the service reference is taken, the views are refreshed, and the
       * local and service playlists are reconciled before any pending auto-play runs.
       */
      private ServiceConnection audioConnection = new ServiceConnection() {    // Service that manages playback of the selected track
          @Override
          public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();
            // A paused track of this playlist starts the blinking time at once, since no state
            // broadcast arrives for a pause that happened while the screen was away.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (titleBlinker != null)
                        titleBlinker.start();
            }

            if (playlist != null && audioService != null) {
                  Playlist servicePlaylist = audioService.getPlaylist();
                  // If the service already plays this playlist, its instance is adopted so both
                  // sides share one object. If the service has no tracks, it is given this
                  // screen's list.
                  if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                              // Use the service's instance rather than a deserialized copy.
                              playlist = servicePlaylist;
                              audioService.retryCount = 0;
                              audioService.setAutoResume(false);
                              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                              if (adapter != null)
                                    adapter.setPlaylist(servicePlaylist);
                        }
                  } else {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                  }
                  // An explicit track request wins over the generic pending auto-play; both are
                  // cleared after use.
                  if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                  } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                  }
            }

            // The icons are set from the saved modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
          }


          @Override
          public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
          }
        };

      /**
       * Once bound, the shared cache file is merged in before this screen's own cache file is
       * selected, so that order determines what the cache service holds.
       */
      private ServiceConnection cacheConnection = new ServiceConnection() {      // Service that downloads audio files
          @Override
          public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.selectFile("Audio604087_cache.dat");
          }

          @Override
          public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheSession = null;
          }
        };

      @Override
      public void onStart() {

            super.onStart();
            // The player type is read again on each start, so a change made elsewhere takes effect
            // when the screen returns.
            playerType = PodcastPreferences.getPlayerType(this);
            // Binds with the START action; the binding flag prevents a second bind while the first
            // is still in progress.
            if (!serviceBound && !serviceBinding) {
                  serviceBinding = true;
                  Intent audioIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START",null,this,AudioService.class);
                  audioIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                  bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            if (!cacheBound) {
                  bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }

            // localBroadcastManager is set in onCreate, which always runs before onStart. The
            // receivers are in-process only and are registered once per start, since onStop
            // unregisters them and clears the fields.
            if (audioServiceReceiver == null) {
                  IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
                  filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
                  filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
                  filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
                  filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
                  filter.addCategory(Intent.CATEGORY_DEFAULT);
                  audioServiceReceiver = new AudioServiceReceiver();
                  if (audioServiceReceiver != null) {
                        localBroadcastManager.registerReceiver(audioServiceReceiver,filter);
                  }
            }

            if (setRingtoneReceiver == null) {
                  IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
                  filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
                  filter.addCategory(Intent.CATEGORY_DEFAULT);
                  setRingtoneReceiver = new SetRingtoneReceiver();
                  if (setRingtoneReceiver != null) {
                        localBroadcastManager.registerReceiver(setRingtoneReceiver,filter);
                  }
            }

            if (playlistManagerReceiver == null) {
                  IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio604087.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  filter.addAction("com.mivorio.dev528355.app507036.Audio604087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  filter.addAction("com.mivorio.dev528355.app507036.Audio604087.PlaylistManager.broadcast.PLAYLIST_SAVED");
                  filter.addAction("com.mivorio.dev528355.app507036.Audio604087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  filter.addAction("com.mivorio.dev528355.app507036.Audio604087.PlaylistManager.broadcast.ERROR");
                  filter.addCategory(Intent.CATEGORY_DEFAULT);
                  playlistManagerReceiver = new PlaylistManagerReceiver();
                  if (playlistManagerReceiver != null) {
                        localBroadcastManager.registerReceiver(playlistManagerReceiver,filter);
                  }
            }

            // The views are updated from whatever is already known; the connection callback
            // refreshes them again once the service is bound.
            refreshPlaybackUi();
      }

      @Override
      public void onStop() {
            super.onStop();
            // The playlist is saved only if the manager is not already saving or expanding, which
            // would write the file itself.
            if (playlistExpandable) {
                  if (!Audio604087_PlaylistManager.isSavingOrExpanding(this)) {
                        savePlaylist();
                  }
            }

            if (cacheTask != null) {
                  cacheTask.cancel(true);
                  cacheTask = null;
            }

            // Everything bound or registered in onStart is released here, so each start binds and
            // registers afresh.
            if (serviceBound) {

                  unbindService(audioConnection);
                  serviceBound = false;
                  serviceBinding = false;
            }
            if (cacheBound) {
                  unbindService(cacheConnection);
                  cacheBound = false;
            }

            if (audioServiceReceiver != null) {
                  localBroadcastManager.unregisterReceiver(audioServiceReceiver);
                  audioServiceReceiver = null;
            }

            if (setRingtoneReceiver != null) {
                  localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
                  setRingtoneReceiver = null;
            }

            if (playlistManagerReceiver != null) {
                  localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
                  playlistManagerReceiver = null;
            }

            // View references are dropped so they are looked up again after restart.
            trackTitleView = null;
            seekBar = null;
            stopRefreshAction();
      }

      @Override
      public void onPause() {
            super.onPause();
            // The list position is saved on every pause, so it survives even when the process is
            // later killed.
            saveListPosition();
            configChanging = false;
      }


      @Override
      protected void onRestart() {
            super.onRestart();
            // On return to an expandable playlist, the manager's last status decides the next
            // step: an EXPANDED status expands again, and a SAVED one reloads the file if it is
            // under a day old (86400000 ms = 24 × 3600 × 1000).
            if (playlistExpandable) {
                  AdLoader.reset();
                  PlaylistStatus status = Audio604087_PlaylistManager.readStatus(this);
                  if (status == PlaylistStatus.EXPANDED) {
                        expandPlaylist();
                  } else if (status == PlaylistStatus.SAVED) {
                        loadPlaylist(86400000L);
                  }
            }
      }

      @Override
      public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.audio_list_options_menu, menu);
            // With the share action enabled it is pinned to the toolbar with its icon; otherwise
            // it is removed from the menu.
            if (showShareAction) {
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
            // The refresh item exists only for expandable playlists; a spinner requested before
            // the menu existed is started now.
            if (needRefresh) {
                  refreshMenuItem = menu.findItem(R.id.refresh);
                  if (progressWhenReady) {
                        toggleRefreshAction();
                  }
            } else {
                  refreshMenuItem = null;
                  menu.removeItem(R.id.refresh);
            }
            // Hands the inflater and menu to the base class's createOptionsMenu, whose result is
            // returned.
            return super.createOptionsMenu(inflater,menu);
      }

      @Override
      public boolean onOptionsItemSelected(MenuItem item) {

            boolean handled = true;
            switch (item.getItemId()) {
                  case R.id.goto_current_track: {
                        // This entry only reports that there is no current track.
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        break;
                  }
                  case R.id.stop:
                  {
                        if (audioService != null) {
                              Intent stopIntent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                              startService(stopIntent);
                        }

                        break;
                  }
                  case R.id.shuffle_mode_off:
                        // Shuffle choices leave handled false, so the base class also receives the
                        // same item after the mode is set.
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
                        handled = false;
                        break;
                  case R.id.shuffle_mode_on:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
                        handled = false;
                        break;
                  case R.id.repeat_mode_off:
                        // Repeat choices are applied only with a playlist; otherwise the item goes
                        // to the base class.
                        if (playlist != null) {
                              setRepeatMode(Playlist.RepeatMode.OFF,null);
                        } else {
                              handled = false;
                        }
                        break;
                  case R.id.repeat_mode_single:
                        if (playlist != null) {
                              setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                        } else {
                              handled = false;
                        }
                        break;
                  case R.id.repeat_mode_all:
                        if (playlist != null) {
                              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                        } else {
                              handled = false;
                        }
                        break;
                  case R.id.share:
                  {
                        // Share currently playing track
                        String message = "";
                        // A prepared service supplies the text: its now-playing title unless it is
                        // the no_track placeholder, plus the URI of a remote item. Otherwise the
                        // local current track is described, and the label for selectedIndex is the
                        // last fallback.
                        if (audioService != null && audioService.isPrepared()) {
                              String trackTitle = audioService.getNowPlayingText();
                              if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                                    message = getString(R.string.listening_to, trackTitle);

                              }
                              AudioItem shareItem = audioService.getCurrentItem();
                              if (shareItem != null && shareItem.isRemote()) {
                                    if (message.length() > 0)
                                          message += " ";
                                    message += shareItem.uri;
                              }
                        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                              message = describeTrack(playlist.getCurrentItem());
                        }
                        if (message.length() == 0) {
                              message = getString(R.string.listening_to,TrackLabels.getLabel(this,selectedIndex));
                        }
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT,message);
                        startActivity(shareIntent);
                        break;
                  }
                  case R.id.refresh:
                  {
                        // The position is saved before expanding, so refreshList can scroll back
                        // to it when the new list arrives.
                        saveListPosition();
                        expandPlaylist();
                        String eventName = getEventName();
                        String screenName = getString(R.string.Audio604087_activity_title);
                        Analytics.logEvent("Audio","Refresh","Audio604087");
                        break;
                  }
                  default:
                  {
                        handled = false;
                        break;
                  }
            }
            // The base class sees only items this switch did not handle.
            return handled || super.onOptionsItemSelected(item);
      }

      @Override
      public boolean onPrepareOptionsMenu(Menu menu)
      {
            // Each mode submenu gets its radio check from the saved modes, so the menu matches the
            // icons.
            MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleItem != null) {
                  SubMenu subMenu = shuffleItem.getSubMenu();
                  if (subMenu != null) {
                        MenuItem modeItem;
                        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                              modeItem = subMenu.findItem(R.id.shuffle_mode_off);
                        } else {
                              modeItem = subMenu.findItem(R.id.shuffle_mode_on);
                        }
                        if (modeItem != null) {
                              modeItem.setChecked(true);
                        }
                  }
            }
            MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
            if (repeatItem != null) {
                  SubMenu subMenu = repeatItem.getSubMenu();
                  if (subMenu != null) {
                        MenuItem modeItem = null;
                        // Off is the default selection; only repeat-one and repeat-all change it.
                        int modeId = R.id.repeat_mode_off;
                        Playlist.RepeatMode repeatMode = getRepeatMode();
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
                        modeItem = subMenu.findItem(modeId);
                        if (modeItem != null) {
                              modeItem.setChecked(true);
                        }
                  }
            }

            return super.onPrepareOptionsMenu(menu);
      }

      @Override
      public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // The pending lookup item is saved so onCreate can restart the lookup after
            // recreation.
            if (pendingTrackItem != null) {
                  outState.putParcelable("GettingTrackInfo",pendingTrackItem);
            }
            outState.putString("LastBad7Html",lastBadHtml);

            outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
            // The scroll position is read from the live dialog view at save time, so the restored
            // dialog reopens where the user left off.
            if (showingTrackInfo && trackInfoView != null) {
                  View scrollView = trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                        trackInfoScrollY = scrollView.getScrollY();
                        outState.putInt("TrackInfoScrollY",trackInfoScrollY);
                  }
            }
            outState.putString("TrackInfoTitle",trackInfoTitle);
            outState.putString("TrackInfoAlbum",trackInfoAlbum);
            outState.putString("TrackInfoArtist",trackInfoArtist);
            outState.putString("TrackInfoYear",trackInfoYear);
            outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
            outState.putString("TrackInfoDescription",trackInfoDescription);

            // The menu state is saved so a recreated screen rebuilds the same refresh action.
            outState.putBoolean("StartProgressWhenActionReady",progressWhenReady);
            outState.putBoolean("NeedRefreshAction",needRefresh);
            outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
            outState.putString("StatusText",statusText);
      }

      @SuppressWarnings("deprecation")
      @Override
      protected Dialog onCreateDialog(int id) {
            Dialog dialog;
            // Id 2 is the track info dialog, whose view is kept in trackInfoView; id 3 is the
            // lookup progress dialog. Other ids go to the base class.
            switch(id) {
                  case 2:
                  {
                        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
                        dialog = new AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,int which) {
                                          // Both closing paths clear the flag, so onPrepareDialog
                                          // and the saved state treat the dialog as closed.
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
                  }
                  case 3:
                  {
                        ProgressDialog progressDialog = new ProgressDialog(this);
                        dialog  = progressDialog;
                        progressDialog.setMessage(getString(R.string.getting_track_info));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                    // Cancelling stops the running lookup, forgets its item and
                                    // discards the dialog, so the next showDialog(3) creates it
                                    // again.
                                    if (trackInfoTask != null) {
                                          trackInfoTask.cancel(true);
                                          trackInfoTask = null;
                                          pendingTrackItem = null;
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

      @SuppressWarnings("deprecation")
      @Override
      protected void onPrepareDialog(int id, Dialog dialog) {
            super.onPrepareDialog(id, dialog);
            TextView textView;
            View headingView, lineView;
            switch (id) {
                  case 2:
                  {
                        // The info dialog is filled only while it should be showing and its view
                        // exists.
                        if (!showingTrackInfo || trackInfoView == null)
                              return;
                        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null)
                              textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        headingView = trackInfoView.findViewById(R.id.artist_heading);
                        lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        // Each section's heading, divider and text are shown only when its text is
                        // non-empty and are hidden with GONE otherwise, so empty fields take no
                        // space.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                              if (headingView != null)
                                    headingView.setVisibility(View.VISIBLE);
                              if (lineView != null)
                                    lineView.setVisibility(View.VISIBLE);
                              if (textView != null) {
                                    textView.setText(trackInfoArtist);
                                    textView.setVisibility(View.VISIBLE);
                              }
                        } else {
                              if (headingView != null)
                                    headingView.setVisibility(View.GONE);
                              if (lineView != null)
                                    lineView.setVisibility(View.GONE);
                              if (textView != null)
                                    textView.setVisibility(View.GONE);
                        }
                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                              if (headingView != null)
                                    headingView.setVisibility(View.VISIBLE);
                              if (lineView != null)
                                    lineView.setVisibility(View.VISIBLE);
                              if (textView != null) {
                                    textView.setText(trackInfoAlbum);
                                    textView.setVisibility(View.VISIBLE);
                              }
                        } else {
                              if (headingView != null)
                                    headingView.setVisibility(View.GONE);
                              if (lineView != null)
                                    lineView.setVisibility(View.GONE);
                              if (textView != null)
                                    textView.setVisibility(View.GONE);
                        }
                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                              if (headingView != null)
                                    headingView.setVisibility(View.VISIBLE);
                              if (lineView != null)
                                    lineView.setVisibility(View.VISIBLE);
                              if (textView != null) {
                                    textView.setText(trackInfoYear);
                                    textView.setVisibility(View.VISIBLE);
                              }
                        } else {
                              if (headingView != null)
                                    headingView.setVisibility(View.GONE);
                              if (lineView != null)
                                    lineView.setVisibility(View.GONE);
                              if (textView != null)
                                    textView.setVisibility(View.GONE);
                        }
                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                              if (headingView != null)
                                    headingView.setVisibility(View.VISIBLE);
                              if (lineView != null)
                                    lineView.setVisibility(View.VISIBLE);
                              if (textView != null) {
                                    textView.setText(trackInfoShoutcast);
                                    textView.setVisibility(View.VISIBLE);
                              }
                        } else {
                              if (headingView != null)
                                    headingView.setVisibility(View.GONE);
                              if (lineView != null)
                                    lineView.setVisibility(View.GONE);
                              if (textView != null)
                                    textView.setVisibility(View.GONE);
                        }
                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                              if (headingView != null)
                                    headingView.setVisibility(View.VISIBLE);
                              if (lineView != null)
                                    lineView.setVisibility(View.VISIBLE);
                              if (textView != null) {
                                    textView.setText(trackInfoDescription);
                                    textView.setVisibility(View.VISIBLE);
                                    // The saved scroll is applied in a posted runnable, after the
                                    // text has been laid out; scrolling earlier would be clamped
                                    // to the old content height.
                                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                    if (scrollView != null) {
                                          scrollView.post(new Runnable() {
                                              @Override
                                              public void run() {
                                                    scrollView.scrollTo(0,trackInfoScrollY);
                                              }
                                          });
                                    }
                              }
                        } else {
                              if (headingView != null)
                                    headingView.setVisibility(View.GONE);
                              if (lineView != null)
                                    lineView.setVisibility(View.GONE);
                              if (textView != null)
                                    textView.setVisibility(View.GONE);
                        }
                        break;
                  }
                  case 3:
                  {
                        // onPrepareDialog runs on every showDialog(3), so each showing starts a
                        // new lookup for the stored item.
                        AudioItem item = pendingTrackItem;
                        // With no item, the failure toast is posted and no lookup starts.
                        if (item == null) {
                              if (handler != null) {
                                    handler.post(new Audio604087TrackInfoFailureToast(this));
                              }
                              return;
                        }

                        // Live streams are queried only when isNewHtml accepts their URI;
                        // otherwise the dialog opens at once with empty stream info.
                        if (item.type.isLiveStream()) {
                           if (isNewHtml(item.uri)) {
                              pendingTrackItem = item;
                              StreamInfoTask.ResultListener callback = new Audio604087StreamInfoListener(this, item);
                              StreamInfoTask streamTask = new StreamInfoTask(callback);
                              trackInfoTask = streamTask;
                              streamTask.execute(new String[]{item.uri});
                           } else {
                              showTrackInfo(item,TrackInfo2.empty());
                           }
                        } else {
                           pendingTrackItem = item;
                              TrackInfoListener callback = new Audio604087FileTrackInfoListener(this, item);
                           // Assets are opened through the asset manager, so the task receives a
                           // file descriptor rather than a path. When the playlist has a folder it
                           // prefixes the name, for example folder "audio" and "a.mp3" give
                           // "audio/a.mp3".
                           if (item.isAsset()) {
                              AssetInfoTask assetTask = new AssetInfoTask(callback);
                              trackInfoTask = assetTask;
                              try {
                                    String filePath = item.uri;
                                    String folder = playlist != null ? playlist.folder : null;
                                    if (folder != null && !"".equals(folder)) {
                                          filePath = folder + "/" + filePath;
                                    }
                                    AssetFileDescriptor fd = getAssets().openFd(filePath);
                                    assetTask.execute(new AssetFileDescriptor[]{fd});
                              } catch (IOException e) {
                                    e.printStackTrace();
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    final AudioItem failedItem = item;
                                    if (handler != null) {
                                          handler.post(new Audio604087FallbackTrackInfoRunnable(this, failedItem));
                                    }
                              }
                           } else {
                              FileInfoTask fileTask = new FileInfoTask(callback);
                              trackInfoTask = fileTask;
                              // Plain files and remote URIs are passed to the file info task by
                              // URI.
                              fileTask.execute(new String[]{item.uri});
                           }
                        }
                        break;
                  }
                  default:
                        break;
            }
      }

      @Override
      protected void onRestoreInstanceState(Bundle savedInstanceState) {
            // Only the base class is called; this screen reads its saved state in onCreate.
            super.onRestoreInstanceState(savedInstanceState);
      }

      @Override
      public void onResume() {
            super.onResume();
      }

      @Override
      protected final void setContentLayout() {
            // audio_main is the content layout; the ViewStub and views found in onCreate come from
            // it.
            setContentView(R.layout.audio_main);
      }

      @SuppressWarnings("deprecation")
      @Override
      public void onCreate(Bundle savedInstanceState) {


            super.onCreate(savedInstanceState);
            // The broadcast manager is obtained first, because onStart registers receivers through
            // it.
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
            setActivityTitle(R.string.Audio604087_activity_title);

            ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
            if (musicControls != null) {
                  // The stub is inflated with the music controls layout; NO_ID keeps the inflated
                  // layout's own id.
                  musicControls.setLayoutResource(R.layout.music_controls);
                  musicControls.setInflatedId(View.NO_ID);
                  View inflated = musicControls.inflate();
                  if (inflated == null)
                        musicControls.setVisibility(View.GONE);
            }

            if (playButton == null) {
                  playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                  playButton.setOnClickListener(this);
            }
            if (pauseButton == null) {
                  pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                  pauseButton.setOnClickListener(this);
            }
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

            // Init RecyclerView
            recyclerView =  ((RecyclerView) findViewById(R.id.recycler));
            // recyclerView must exist in the layout; playTrack and the receivers use it without a
            // null check.
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            boolean showingAudio = false;
            if (savedInstanceState != null) {
                  // A pending lookup counts as showing info, so the playlist below is loaded with
                  // no age limit rather than the one-day limit.
                  showingAudio = savedInstanceState.getBoolean("ShowingTrackInfo");
                  showingTrackInfo = showingAudio;
                  lastBadHtml = savedInstanceState.getString("LastBad7Html");
                  pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
                  if (pendingTrackItem != null) {
                        showingAudio = true;
                  }
                  trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                  trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                  trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                  trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                  trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                  trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                  trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
                  statusText = savedInstanceState.getString("StatusText");
                  if (statusText != null) {
                        setTrackTitle(statusText);
                  }

                  progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                  needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
                  playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

            Intent startingIntent = getIntent();
            // The auto-play extra is read only on a fresh start, so recreating the screen does not
            // play the track again.
            if (startingIntent != null && savedInstanceState == null) {
                  autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
                  startingIntent.getBooleanExtra("fromNotification",false);
            }
            autoPlayPending = false;
            // If the manager is already loading or expanding, for example after a rotation, no new
            // request is made, and the running job's broadcast delivers the playlist.
            boolean loadingPlaylist = Audio604087_PlaylistManager.isLoadingOrExpanding(this);
            if (!loadingPlaylist) {
                  playlistExpandable = Playlist.isExpandable(this,R.array.Audio604087_track_types,R.array.Audio604087_track_files);
                  if (playlistExpandable) {
                        needRefresh = true;
                        // A normal start accepts a saved file up to a day old (86400000 ms); when
                        // track info is being restored, the max age passed is 0.
                        loadPlaylist(!showingTrackInfo && !showingAudio ? 86400000L : 0L);
                  } else {
                        // Nothing to load or save; build the playlist from the resources.
                        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                        expander.name = "Audio604087/playlist_114";
                        Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,R.array.Audio604087_track_files,R.array.Audio604087_track_titles,R.array.Audio604087_track_descriptions,R.array.Audio604087_track_types);
                        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                        resourceExpander.shuffleMode = getShuffleMode();
                        resourceExpander.repeatMode = getRepeatMode();
                        resourceExpander.ownerClass = getClass().getName();
                        playlist = resourceExpander.build();
                        refreshList();
                  }
            } else  {
                  // On recreation the expandable flag was restored from the saved state, so it is
                  // worked out again only on a fresh start.
                  if (savedInstanceState == null) {
                        needRefresh = playlistExpandable = Playlist.isExpandable(this,R.array.Audio604087_track_types,R.array.Audio604087_track_files);
                  }
                  if (Audio604087_PlaylistManager.isExpanding(this)) {
                        toggleRefreshAction();
                  }
            }

            // Volume keys on this screen adjust the music stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
            AdLoader.load(this,adLayout);

            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                  rotation = display.getRotation();
            }

            // White means "use the theme", so the initial colours are derived from the toolbar
            // theme.
            applyThemeColors(0xffffffff);
      }

      @Override
      public void onBackPressed() {
            super.onBackPressed();
      }

      @Override
      public void onClick(View view) {
            if (view != null) {
                  switch (view.getId()) {
                        case R.id.play:
                        {
                              // Play hands this screen's playlist to the service and starts the
                              // current index, or 0 without a playlist.
                              if (audioService != null) {
                                    audioService.setPlaylist(playlist);
                                    audioService.retryCount = 0;

                                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                                    startService(playIntent);
                                    String event = getEventName();
                                    String screen = getString(R.string.Audio604087_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio604087");
                              }
                              break;
                        }

                        case R.id.pause:
                        {
                              if (audioService != null) {

                                    // Pause and stop are plain service actions and need only a
                                    // bound service.
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(pauseIntent);
                              }
                              break;
                        }
                        case R.id.stop:
                        {
                              if (audioService != null) {

                                    Intent stopIntent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                                    startService(stopIntent);
                              }
                              break;
                        }
                        case R.id.prev:
                        {
                              // If the service plays this playlist, it moves to the previous
                              // track; otherwise only the local cursor moves and the rows are
                              // redrawn, and nothing starts playing.
                              if (isPlayingThisPlaylist()) {
                                    Intent previousIntent = new Intent(audioService.getPreviousAction(),null,this,audioService.getClass());
                                    startService(previousIntent);
                              } else if (playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                          adapter.notifyDataSetChanged();
                                    }
                              } else {
                                    Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                              }
                              break;
                        }
                        case R.id.next:
                        {
                              // The same split as previous: the service advances its own list, or
                              // the local cursor moves with a manual advance reason.
                              if (isPlayingThisPlaylist()) {
                                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                    startService(nextIntent);
                              } else if (playlist != null) {
                                    playlist.next(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                          adapter.notifyDataSetChanged();
                                    }
                              } else {
                                    Toast.makeText(this,R.string.error_no_playlist,
                                            Toast.LENGTH_LONG).show();
                              }
                              break;
                        }
                        case R.id.indicator_shuffle:
                        {
                              // The button toggles between sequential and shuffle and toasts the
                              // new state.
                              if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
                              } else {
                                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
                              }
                              break;
                        }
                        case R.id.indicator_repeat:
                        {
                              Playlist.RepeatMode repeatMode = getRepeatMode();
                              String prompt;
                              // Each press moves off, then repeat-one, then repeat-all, then back
                              // to off, and toasts the new mode.
                              switch (repeatMode) {
                                    case OFF:
                                          prompt = getString(R.string.repeating_current_song);
                                          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,prompt);
                                          break;
                                    case ONE_TRACK:
                                          prompt = getString(R.string.repeating_all_songs);
                                          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,prompt);
                                          break;
                                    case ALL_TRACKS:
                                          prompt = getString(R.string.repeat_is_off);
                                          setRepeatMode(Playlist.RepeatMode.OFF,prompt);
                                          break;
                                    default:
                                          break;
                              }
                              break;
                        }
                  }
            }
      }

      @Override
      public final void onItemClick(int position) {
            // Negative positions, such as RecyclerView's NO_POSITION of -1 for a row being
            // removed, are ignored.
            if (position < 0)
                  return;

            // A tap plays the row and logs a play event.
            playTrack(position);
            // Analytics
            String eventName = getEventName();
            String screenName = getString(R.string.Audio604087_activity_title);
            Analytics.logEvent("Audio","Play","Audio604087");
      }

      public class SetRingtoneReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context,Intent intent) {
                  String action = intent.getAction();
                  if ("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {

                  } else if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action)) {

                  }
            }
      }

      public class PlaylistManagerReceiver extends BroadcastReceiver {
            /**
             * Handles the manager's results. A loaded or expanded playlist replaces the local one,
             * receives the saved modes, is reconciled with the service and is redrawn; a missing
             * saved file triggers an expansion; an expansion error stops the spinner.
             */
            @Override
            public void onReceive(Context context,Intent intent) {
                  String action = intent.getAction();
                  if ("com.mivorio.dev528355.app507036.Audio604087.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                        // Worked out before the playlist is replaced, so it reflects the old list:
                        // true when the service has no playlist or holds the same one.
                        boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist serializedPlaylist = Audio604087_PlaylistManager.getCurrentPlaylist();
                        if (serializedPlaylist != null) {
                              // The manager passes its result through its static slot; the saved
                              // modes then override whatever the file held.
                              playlist = serializedPlaylist;
                              playlist.repeatMode = repeatMode;
                              playlist.shuffleMode = shuffleMode;
                              syncServicePlaylist(playlist);

                              refreshList();

                              updateShuffleIcon(getShuffleMode());
                              updateRepeatIcon(getRepeatMode());

                              // The loaded list is written back with the saved modes applied.
                              savePlaylist();

                              // A service that was on the old list, or had none, is handed the new
                              // instance, so both share the same object.
                              if (playingThisPlaylist) {
                                    audioService.setPlaylist(playlist);
                                    audioService.retryCount = 0;
                              }

                              // Refresh the media player views directly
                              refreshPlaybackUi();
                              // If this playlist is paused, the time label starts blinking again
                              // after the refresh.
                              if (audioService != null && isPlayingThisPlaylist()
                                      && audioService.getState() == AudioService.PlaybackState.Paused) {
                                    if (titleBlinker != null)
                                          titleBlinker.start();
                              }
                        }
                  } else if ("com.mivorio.dev528355.app507036.Audio604087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                        // No saved file was usable, so the playlist is rebuilt from resources.
                        expandPlaylist();
                  } else if ("com.mivorio.dev528355.app507036.Audio604087.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                        boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist serializedPlaylist = Audio604087_PlaylistManager.getCurrentPlaylist();
                        if (serializedPlaylist != null) {
                              playlist = serializedPlaylist;
                              playlist.repeatMode = repeatMode;
                              playlist.shuffleMode = shuffleMode;
                              syncServicePlaylist(playlist);

                              refreshList();

                              updateShuffleIcon(getShuffleMode());
                              updateRepeatIcon(getRepeatMode());

                              // Unlike the load branch, there is no save here; the expansion
                              // request already asked the manager to save.
                              if (playingThisPlaylist) {
                                    audioService.setPlaylist(playlist);
                                    audioService.retryCount = 0;
                              }
                        }

                        // The refresh spinner stops whether or not a playlist arrived.
                        stopRefreshAction();
                  } else if ("com.mivorio.dev528355.app507036.Audio604087.PlaylistManager.broadcast.ERROR".equals(action)) {
                        String statusName = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                        if (statusName != null) {
                              // valueOf throws IllegalArgumentException for a status name that is
                              // not a PlaylistStatus constant.
                              PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                              switch (status) {
                                    case ERROR_EXPANDING:
                                          stopRefreshAction();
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
            public void onReceive(Context context,Intent intent) {

            }
      }

      public class AudioServiceReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context,Intent intent) {
                  String action = intent.getAction();
                  // Every event is dropped unless the service holds this screen's playlist, so
                  // another screen's playback never changes these views.
                  if (!isPlayingThisPlaylist())
                        return;
                  if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                        String stateName = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                        intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE",0);
                        // valueOf throws when the STATE extra is missing or is not a PlaybackState
                        // name.
                        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                        switch (playbackState) {
                              case Preparing:
                              {
                                    if (audioService != null) {
                                          setTrackTitle(audioService.getNowPlayingText());
                                    }
                                    // Preparing already shows the pause button and resets the
                                    // time, so the controls react before audio starts.
                                    updatePlayPauseButtons(true);
                                    stopTitleBlink();

                                    if (seekBar != null) {
                                          seekBar.setProgress(0);
                                    }
                                    setCurrentTime("0:00");
                                    break;
                              }
                              case Stopped:
                              {
                                    if (seekBar == null) {
                                          seekBar = (SeekBar)findViewById(R.id.seekbar);
                                    }
                                    if (seekBar != null) {
                                          seekBar.setProgress(0);
                                    }
                                    setCurrentTime("0:00");
                                    updatePlayPauseButtons(false);
                                    stopTitleBlink();

                                    // On stop the title is blanked unless it already shows the
                                    // no_track placeholder.
                                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                          setTrackTitle("");
                                    }
                                    break;
                              }
                              case Playing: {
                                    // Playing refreshes the whole playback area, which also
                                    // restarts position polling.
                                    refreshPlaybackUi();
                                    updatePlayPauseButtons(true);
                                    stopTitleBlink();
                                    break;
                              }
                              case Paused:
                              {
                                    updatePlayPauseButtons(false);
                                    // Pausing starts the blinking time; stopTitleBlink in the
                                    // other states ends it and leaves the label visible.
                                    if (titleBlinker != null) {
                                          titleBlinker.start();
                                    }

                                    break;
                              }
                              default:
                                    break;
                        }
                        // Every state change redraws the rows, so per-row play markers follow the
                        // service.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                              adapter.notifyDataSetChanged();
                        }
                        return;
                  }
                  if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                              // A missing position extra moves the bar to 0.
                              int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                              seekBar.setProgress(position);
                              setCurrentTime(TimeFormatter.format(position));
                        }
                        return;
                  }
                  if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String message = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                        if (message != null && message.length() != 0) {
                              // Empty text shows the no_track placeholder; new text arriving while
                              // stopped blanks the title unless it shows the placeholder.
                              if (audioService != null
                                      && audioService.getState() == AudioService.PlaybackState.Stopped
                                      && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    message = "";
                              }
                        } else {
                              message = getString(R.string.no_track);
                        }
                        setTrackTitle(message);
                        return;
                  }
                  if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {
                        return;
                  }
                  if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                              // An error message replaces the title; errors without a message
                              // leave it unchanged.
                              setTrackTitle(errorMessage);
                        }
                        return;
                  }
            }
      }

      @Override
      public Object onRetainCustomNonConfigurationInstance() {
            // Marks that a configuration change is in progress; onPause clears the mark again.
            configChanging = true;
            return super.onRetainCustomNonConfigurationInstance();
      }

      @Override
      protected void onUserLeaveHint() {
      }



      // Brings the cache states of the playlist's items in line with the files and the player.
      final class CacheSyncTask extends AsyncTask {

            /**
             * Must be set before execute; the task reads the activity's playlist, services and
             * views through it.
             */
            Audio604087 activity;

            @Override
            protected Object doInBackground(Object[] params) {
                  Playlist playlist = activity.playlist;
                  boolean result = false;
                  if (playlist != null && activity.audioCacheService != null) {
                        boolean cacheEnabled = CacheSettings.isCacheEnabled();
                        boolean prefetch = CacheSettings.isAutoDownloadEnabled();
                        // With a player bound, the current track is also reconciled; without one,
                        // only the downloaded flags and DOWNLOADED states are corrected.
                        if (activity.audioService != null) {
                              boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                              // When the service is on another list, rows are compared against
                              // AudioItem.empty() instead of the service's current track.
                              AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                              int count = activity.playlist.size();
                              for (int i = 0; i < count && !isCancelled(); i++) {
                                    AudioItem item = activity.playlist.getItem(i);
                                    if (item != null) {
                                          String itemUrl = item.uri;
                                          boolean matchesCurrent = item.isSameAs(currentItem);
                                          if (activity.audioCacheService.isTracked(itemUrl)) {
                                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(itemUrl);
                                                if (cachedItem.downloaded) {
                                                      // A downloaded flag survives only if caching is on
                                                      // and the file exists; otherwise it is cleared.
                                                      if (!(cacheEnabled && activity.isCachedFilePresent(cachedItem.fileName))) {
                                                            activity.audioCacheService.setDownloaded(itemUrl, false);
                                                            result = true;
                                                      }
                                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                                      // A DOWNLOADED state without the flag gets the flag
                                                      // back when the file exists, or drops to NONE
                                                      // otherwise.
                                                      if (cacheEnabled && activity.isCachedFilePresent(cachedItem.fileName)) {
                                                            activity.audioCacheService.setDownloaded(itemUrl, true);
                                                      } else {
                                                            activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                                      }
                                                      result = true;
                                                }
                                                CacheItem.CacheState state = cachedItem.state;
                                                // With auto-download on, queued cacheable items that
                                                // are not live streams start downloading.
                                                if (prefetch && state == CacheItem.CacheState.QUEUED) {
                                                      if (item.isCacheable() && !item.type.isLiveStream()) {
                                                            activity.audioCacheService.startDownload(item.uri);
                                                      }
                                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                                        && (!playingThisPlaylist || !matchesCurrent)) {
                                                      // A row marked as playing or streaming that is not
                                                      // the service's current track is set to STOPPED.
                                                      activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                                      result = true;
                                                }
                                          }
                                          // The service's current track takes STREAMING or PLAYING
                                          // while playing, or PAUSED while paused; other player
                                          // states leave its cache state alone.
                                          if (playingThisPlaylist && matchesCurrent) {
                                                if (activity.audioService.isPlaying()) {
                                                      activity.audioCacheService.setStatus(itemUrl, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                                      result = true;
                                                } else if (activity.audioService.isPaused()) {
                                                      activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                                      result = true;
                                                }
                                          }
                                    }
                              }
                        } else {
                              int count = activity.playlist.size();
                              for (int i = 0; i < count && !isCancelled(); i++) {
                                    AudioItem item = activity.playlist.getItem(i);
                                    if (item != null) {
                                          String itemUrl = item.uri;
                                          if (activity.audioCacheService.isTracked(itemUrl)) {
                                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(itemUrl);
                                                if (cachedItem.downloaded) {
                                                      if (!(cacheEnabled && activity.isCachedFilePresent(cachedItem.fileName))) {
                                                            activity.audioCacheService.setDownloaded(itemUrl, false);
                                                            result = true;
                                                      }
                                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                                      if (cacheEnabled && activity.isCachedFilePresent(cachedItem.fileName)) {
                                                            activity.audioCacheService.setDownloaded(itemUrl, true);
                                                      } else {
                                                            activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                                      }
                                                      result = true;
                                                }
                                          }
                                    }
                              }
                        }
                  } else if (activity.playlist != null) {
                        AudioCacheService cacheService = activity.audioCacheService;
                  }
                  return result;
            }

            @Override
            protected void onCancelled() {
            }

            @Override
            protected void onPostExecute(Object o) {
                  // The result is the Boolean from doInBackground; a cancelled task never redraws.
                  boolean needUpdate = ((Boolean)o).booleanValue();
                  if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                              adapter.notifyDataSetChanged();
                  }
            }
      }

    /**
     * Called by the track-info callbacks (Audio604087FileTrackInfoListener,
     * Audio604087FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
     * dropped so cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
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
        // Removing the dialog makes the next showDialog(2) call onCreateDialog again, which
        // inflates a new trackInfoView.
        removeDialog(2);
    }
}
