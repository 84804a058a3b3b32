/*
 * Shows a list of audio tracks with a bar of playback controls, and drives playback by sending
 * intents to AudioService while local broadcasts keep the screen in step. onCreate either builds
 * the playlist from four parallel resource arrays or asks Audio603968_PlaylistManager to load or
 * expand it, and PlaylistManagerReceiver installs the result when the manager reports back.
 * onStart binds AudioService and AudioCacheService and registers the receivers; onStop saves the
 * playlist, unbinds and unregisters. Because of this, playlist, audioService and cacheService may
 * each be null at any time, and most paths check them first. A per-track context menu sets sounds
 * through a two-step permission flow held in pendingRequestCode and pendingTrackIndex, and also
 * offers sharing, a track-info dialog and cache actions, while the shuffle and repeat modes
 * persist in SharedPreferences.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control bar and its own context-menu and
 * item-click listener for PlaylistAdapter, so button taps, long presses and row taps all land in
 * methods of this class.
 */
public class Audio603968 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean enabledByDefault = true;
    /**
     * One policy object shared by every instance of the activity; checkAccess asks it whether this
     * screen may open.
     */
    private static MivorioActivity.AccessPolicy optionChecker = new MivorioActivity.AccessPolicy();

    /**
     * Stores the request code and track index in the pending fields first, because the dialog
     * callbacks and onRequestPermissionsResult run later and read them back. If storage permission
     * is missing, it either shows an explanation dialog (when the platform says a rationale should
     * be shown) or asks the system straight away. The request code doubles as the permission
     * request code, so the result can be mapped back to a sound type. If the permission is already
     * held, it sets the sound at once and clears the pending state.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the pendingRequestCode field, not the parameter, so the
                                // code sent is whatever is pending when OK is pressed;
                                // onRequestPermissionsResult later receives it as its requestCode.
                                ActivityCompat.requestPermissions(Audio603968.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button clear the pending request; -1 in
                                // both fields means nothing is waiting, which onActivityResult
                                // checks before resuming.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Dismissing with back or a tap outside also drops the request, so a later
                        // settings or permission result does not set a sound nobody still wants.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
        } else {
            int type;
            // The switch reads the field just copied from requestCode; a code other than the three
            // sound requests sets nothing, and the pending state is still cleared below.
            switch (pendingRequestCode) {
                case REQUEST_RINGTONE:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingTrackIndex, type);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingTrackIndex, type);
                    break;
                case REQUEST_ALARM_SOUND:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingTrackIndex, type);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry uses the row position as its item id,
     * which onContextItemSelected reads back with getItemId, and the group id chooses the action.
     * An invalid position or a missing playlist leaves the menu empty. The track-info entry
     * appears only when the row has an item. The sound and share entries depend only on their
     * enabled flags, and the ringtone entry also needs hasTelephony to be true.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603968_activity_title);
    }

    /**
     * The shared optionChecker decides whether this screen may open, and the key "none" is passed
     * to it as is.
     */
    @Override
    protected final boolean checkAccess() {
        return optionChecker.isAllowed(this, "none");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set in onCreateItemContextMenu; -1 marks an item
        // that does not belong to a track row, and the base class handles it.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids are the CONTEXT_MENU_GROUP constants near the end of the class. A group not
        // listed here falls to the default branch and reaches the base class. Every listed group
        // returns true below, even when its guard skipped the action.
        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // The item is stored before the dialog is shown because onPrepareDialog
                        // for DIALOG_GETTING_INFO reads pendingTrackInfoItem to pick and start the
                        // lookup task; onSaveInstanceState also keeps it.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_RINGTONE:
                if(ringtoneMenuEnabled) {
                    // The system write-settings permission comes first. Without it,
                    // requestWriteSettingsPermission sends the user to the settings screen, and
                    // onActivityResult resumes with the storage step; with it, the storage step
                    // runs now. The notification and alarm cases below follow the same two-step
                    // order.
                    if(canWriteSettings()) {
                        requestStoragePermissionThenSet(REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if(notificationMenuEnabled) {
                    if(canWriteSettings()) {
                        requestStoragePermissionThenSet(REQUEST_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if(alarmMenuEnabled) {
                    if(canWriteSettings()) {
                        requestStoragePermissionThenSet(REQUEST_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if(shareMenuEnabled) {
                    // shareIntent stays null when there is no playlist or item, so only the error
                    // toast appears and no share activity starts.
                    Intent shareIntent = null;

                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String trackTitle = buildNowPlayingText(audioItem);
                            // The fallback label is looked up for the activity's trackIndex field,
                            // which the this. prefix picks over the menu's local variable of the
                            // same name.
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, this.trackIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        }
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_PLAY:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio603968_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603968");
                break;
            // Plays a track from the cache. A PLAY intent for AudioService is wrapped in a
            // PendingIntent and handed to the cache service together with the download request.
            // Only cacheable items that are not live streams qualify; other rows do nothing. If
            // the cache service is not bound, the same request goes out as a DOWNLOAD intent with
            // AUTOPLAY true and the PendingIntent as an extra.
            case CONTEXT_MENU_GROUP_PLAY_CACHE_FILE:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. The
                        // platform treats PendingIntents with equal intents and the same request
                        // code as one, so without a fresh code an earlier one with different
                        // extras could be returned instead.
                        int reqCode = IdGenerator.next();
                        // The field is copied to a local so the extras below are all built from
                        // one playlist reference.
                        Playlist playlist = this.playlist;
                        String metadataToStore = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY",
                                null,this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", playlist.id);
                        }

                        // Besides the track index, player type 0, the playlist id when present and
                        // the title when non-empty, the play intent carries the manager's action
                        // prefix and a PendingIntent that loads DEFAULT_FILENAME through
                        // Audio603968_PlaylistManager.
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio603968_PlaylistManager.getActionPrefix());

                        if(metadataToStore != null && !metadataToStore.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", metadataToStore);
                        }

                        Intent closePlaylistIntent = Audio603968_PlaylistManager.createLoadIntent(this, DEFAULT_FILENAME);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        closePlaylistIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, reqCode,
                                playIntent, 0);
                        // With a null PendingIntent there is no play request to hand on, so the
                        // user gets an error toast and no download starts.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            if (cacheService != null) {
                                boolean overwrite = false;
                                // The bound cache service receives the uri, overwrite false, true,
                                // and the play PendingIntent, in that order.
                                cacheService.download(audioItem.uri, overwrite, true, playPendingIntent);
                            } else {
                                // This is the path taken when cacheService is not bound yet: the
                                // cache service is started with a DOWNLOAD intent built on the
                                // application context.
                                Intent i = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(i);
                            }
                            getEventName();
                            getString(R.string.Audio603968_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603968");
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause acts only when the service is playing this playlist and the chosen row is
                // its current track; any other row leaves playback alone.
                if(audioService != null) {
                    boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if(audioService != null) {
                    boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_RESET:
                // Sends a track back to its start. For the current track of the playlist the
                // service is playing, the player seeks to 0 and the cache also records position 0.
                // For any other track, only the cached position is cleared, which needs a bound
                // cache service. The list is redrawn only when something changed.
                if(audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean needsUpdate = false;
                    if(isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setPosition(playlist.getUri(trackIndex), 0);
                        }
                        needsUpdate = true;
                    } else if(cacheService != null) {
                        cacheService.setPosition(playlist.getUri(trackIndex), 0);
                        needsUpdate = true;
                    }

                    if(needsUpdate) {
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ADD_TO_CACHE:
                // Queues a download without playing it. The bound service starts the download
                // directly; otherwise the cache service is started with AUTOPLAY false. Live
                // streams and items that are not cacheable are skipped.
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE:
                // Removal needs a bound cache service and does nothing without one. The delete
                // case below instead falls back to starting the service with a DELETE intent.
                if(playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.deleteCacheEntry(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheEntry(audioItem.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every listed group reaches this line, so the click counts as consumed even when a guard
        // above skipped the action.
        return true;
    }

    /**
     * Inflates the options menu and trims it. The share item is pinned to the action bar with its
     * icon, or removed when shareActionEnabled is false. The refresh item is kept only when
     * needRefreshAction is set. refreshMenuItem keeps that item so the refresh spinner can expand
     * its action view later. If a spinner was requested before the menu existed, progressWhenReady
     * starts it here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareActionEnabled) {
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

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The finished menu and the same inflater go to the base class's createOptionsMenu, and
        // its result is returned.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * handled decides whether the base class also sees the item. The shuffle cases leave it false,
     * so after the mode switch the base class's onOptionsItemSelected runs too and its result is
     * returned. Repeat items count as handled only when a playlist exists, while stop counts as
     * handled even with no service bound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the reload starts, because
                // refreshPlaylistView calls restoreListPosition once the expanded playlist
                // arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio603968_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603968");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text comes from the best source available, in this order. First, the
                // service's now-playing text when the service is prepared and the text is not the
                // "no track" string, plus the uri of a remote current item. Next, the playlist's
                // current item. Last, the label for the trackIndex field. Example: service text
                // "Song X" and a remote item at uri U give the listening_to text for "Song X",
                // then a space and U.
                String trackTitle = "";
                if(audioService != null && audioService.isPrepared()) {
                    String serviceStatusText = audioService.getNowPlayingText();
                    if (serviceStatusText != null && serviceStatusText.length() > 0 && !serviceStatusText.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, serviceStatusText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isRemote()) {
                        if (trackTitle.length() > 0) trackTitle += " ";
                        trackTitle += audioItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }

                // The fallback also covers a prepared service whose text is empty or "no track"
                // and whose current item is not remote.
                if(trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, trackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current modes. Shuffle
     * picks "off" only for SEQUENTIAL. Repeat starts from "off" and switches to single or all for
     * ONE_TRACK and ALL_TRACKS. The modes come from getShuffleMode and getRepeatMode, which read
     * the saved preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(subItem != null) subItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItem = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        menuItem = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:
                        menuItem = R.id.repeat_mode_all; break;
                }
                MenuItem subItem = subMenu.findItem(menuItem);
                if(subItem != null) subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expands the refresh item's action view when the menu item exists. Before the options menu is
     * created refreshMenuItem is null, so the request is remembered in progressWhenReady and
     * onCreateOptionsMenu starts the spinner later. Once the view is expanded, the flag goes back
     * to false.
     */
    private void startRefreshSpinner() {
        boolean doAnimation = false;

        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            doAnimation = true;
        }

        progressWhenReady = doAnimation;
    }

    /**
     * Collapses the spinner if there is one and clears progressWhenReady, so a request still
     * waiting for the menu is dropped as well. It is called when an expansion ends or fails, and
     * in onStop.
     */
    private void stopRefreshSpinner() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons into line with the service. The seek bar is
     * looked up again on each call because onStop clears the field, and with no seek bar in the
     * layout nothing changes. With no service, or a service playing another playlist, the controls
     * show the idle state and the list is redrawn. Otherwise the bar is enabled, synced with a
     * prepared player and given a seek listener, and the buttons follow isPlaying.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if(audioService == null || !isServicePlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();

                return;
            }

            seekBar.setEnabled(true);

            // Make sure text and progress bar are up to date
            if(audioService.isPrepared()) {
                // The maximum is set before the progress, because the bar clamps progress to its
                // maximum and a stale maximum from a shorter track would cut off the new position.
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when there is no cached view yet or it shows "no
                // track", so a title already set by a broadcast is kept.
                if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String titleText = audioService.getNowPlayingText();
                    setTrackTitle(titleText);
                }
                int pos = audioService.getCurrentPosition();
                // getCurrentPosition returns -1 when the position is unknown, which shows as 0:00;
                // the total time below follows the same -1 rule.
                if(pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if(audioService.isPlaying()) {
                    // progressUpdater reposts itself every 1000 ms while the service plays,
                    // keeping the bar and the current time moving.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser filters out the setProgress calls made by the updater and the
                    // receivers, so only a drag seeks. The player seeks only while it plays this
                    // playlist, but the time text follows the thumb either way.
                    if(fromUser && audioService != null) {
                        if(isServicePlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
            // This line is reached only when the service plays this playlist; whether or not the
            // player is prepared, the buttons follow isPlaying.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stops the pause blink and forces the current time back to visible, because the blink may
     * have stopped with the view hidden. Does nothing until the time view has been looked up.
     */
    private void resetBlink() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is stored even when there is no view, because onSaveInstanceState saves it and
     * several checks compare it with the "no track" string. The view is looked up lazily and
     * cached; onStop and playTrack clear the cache so the next call finds the view again.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if(trackTitleView  == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Lazy lookup like setTrackTitle. The cached view also serves resetBlink and the blink timer,
     * which do nothing until it is set.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Looks up the total-time view lazily and caches it for later calls.
     */
    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * The same click listener serves OK and Cancel, so callers switch on the button id. The cancel
     * listener covers back and outside taps, which trigger neither button.
     */
    private void showConfirmDialog(String label, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(label)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reports telephony unless the device says it has no phone radio. A missing TelephonyManager
     * counts as having telephony, so the ringtone entry and ringtone setting stay available in
     * that case.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED; any other state, including read-only,
     * counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Runs its checks in order and stops at the first failure with a toast: external storage
     * mounted, a playlist present, a valid index, an item that is not a live stream, and telephony
     * when a ringtone is wanted. Only when all pass does it start SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type; it does not wait for the outcome.
     * Example: a live-stream row chosen as the alarm gives the live-stream toast naming the alarm
     * sound.
     */
    private void setAsSound(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else if(playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            // An out-of-range index, such as -1 after the pending state was cleared, yields null
            // and the "could not get item" toast rather than an exception.
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if(item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if(item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent setRingtoneIntent = new Intent(Audio603968.this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneIntent);
            }
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for the toasts. Any other type throws
     * IllegalArgumentException. Callers pass only the three types, because the -1 default in
     * onRequestPermissionsResult sits behind an outer case list that admits only the three request
     * codes.
     */
    private String getSoundTypeName(int type) {
        int textId;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(textId);
    }

    /**
     * Handles only the return from the system write-settings screen. The permission is checked
     * again with canWriteSettings rather than trusting resultCode. If it is granted, the saved
     * request resumes with the storage step; otherwise the request is dropped. Every result still
     * reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields must still be set, so a request dropped in the dialog or cleared by
                // an earlier result is not resumed.
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps the permission request code back to a RingtoneManager type and sets the sound for the
     * pending track when the first grant result is GRANTED. An empty result array, which the
     * platform delivers when the request is interrupted, counts as denied. Other codes go to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
            case REQUEST_NOTIFICATION_SOUND:
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type;
                    switch(requestCode) {
                        case REQUEST_RINGTONE:
                            type = RingtoneManager.TYPE_RINGTONE;
                            break;
                        case REQUEST_NOTIFICATION_SOUND:
                            type = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        case REQUEST_ALARM_SOUND:
                            type = RingtoneManager.TYPE_ALARM;
                            break;
                        default:
                            type = -1;
                    }
                    // pendingTrackIndex is read here, before the fields are cleared below;
                    // clearing them first would pass -1.
                    setAsSound(pendingTrackIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The fields are cleared for every request code, including those handed to the base class,
        // so a pending sound request never outlives one permission result.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Starts playing a row. The playlist's current index is set first, and the item is read from
     * the adapter, not the playlist; with no item, nothing else happens. With a service reference,
     * the service takes this playlist, retryCount and auto-resume are reset, and a PLAY intent
     * carrying the index is sent. When the connection is not marked bound, for example after
     * onServiceDisconnected or onStop, the play intent is also used to bind again. bindPending
     * then stops onStart from binding a second time.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if(item == null) return;
        if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (serviceBound) {
                refreshPlaybackUi();
            } else {
                bindPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Negative ids such as -1 are ignored; any other id plays the row and logs a "Play" analytics
     * event.
     */
    private void onTrackSelected(int trackIndex) {
        if(trackIndex < 0) return;
        playTrack(trackIndex);

        getEventName();
        getString(R.string.Audio603968_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603968");
    }

    @Override
    public final void onItemClick(int id) {
        onTrackSelected(id);
    }

    /**
     * The list position is saved on every pause so it survives leaving the screen. configRetained
     * goes back to false here and becomes true only in onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configRetained = false;
    }

    /**
     * Refreshes an expandable playlist when the user comes back. Ads are reset first. Then the
     * manager's stored status decides: EXPANDED expands again, SAVED reloads the saved file with a
     * maximum age of 86400000 ms (one day), and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio603968_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The buttons show the playing state only when the service plays this playlist, so playback of
     * another playlist shows the play button. Exactly one of the two buttons is visible, and each
     * is looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isServicePlayingPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Completes a binding started in onStart or playTrack. The service comes from the binder's
     * serviceReference, the controls are refreshed, and the blink starts when this playlist is
     * paused. Then the playlists are reconciled: a service with no tracks receives this playlist,
     * and a service already holding the same playlist lends its instance to the activity and the
     * adapter. Finally, a pending auto-play request runs and the shuffle and repeat indicators are
     * redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if(audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) blinkHandler.start();
            }
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on the activity and the service share one Playlist object, so
                        // changes to the current index and order made by either side are seen by
                        // both. setShuffleMode relies on hasSameOrder so it does not shuffle this
                        // object twice.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (recyclerViewAdapter != null)
                            recyclerViewAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack comes from the "AutoPlayTrack" extra read in onCreate. A track
                // index wins over autoPlayFirst, and both are cleared so the request is not run
                // again here.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if(autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference, so playTrack can
            // still send intents and will bind again.
            serviceBound = false;
        }
    };

    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Fills cacheService, which the cache menu actions, RESET and CacheSyncTask read. Until this
     * runs, those actions either fall back to starting AudioCacheService with an intent or do
     * nothing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile(CACHE_FILENAME);
            cacheService.mergeCache("Audio603968_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and cacheBinding are cleared. cacheService keeps its last reference,
            // and onStart binds again because cacheBound is false.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Applies playback broadcasts to the controls. Every broadcast is ignored unless the service
     * plays this playlist, so playback of another playlist leaves these controls alone.
     * STATE_CHANGED switches on the state name and then redraws the list. POSITION_CHANGED moves
     * the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isServicePlayingPlaylist()) {
                return;
            }
            if("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; a null or
                // unknown name makes valueOf throw. States not listed below change nothing, but
                // they still lead to the list redraw.
                switch(AudioService.PlaybackState.valueOf(stateString)) {
                    case Playing:
                        // refreshPlaybackUi already sets the buttons and restarts the progress
                        // updater; the calls after it also end any pause blink.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) blinkHandler.start();
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before being reset to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // A real title is blanked after a stop, while "no track" is left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing shows the pause button right away, before the service reports
                        // Playing.
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                }

                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if(recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
            } else if("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // The new position arrives as SEEK_POSITION and defaults to 0; without a seek
                    // bar, nothing happens.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows "no track". While the service is stopped, new text
                // does not replace a real title; the title is blanked instead. Example: stopped,
                // showing "Song A", with new text "Song B" leaves an empty title.
                if (titleText == null || titleText.length() == 0)
                    titleText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        titleText = "";
                }

                setTrackTitle(titleText);
            } else if("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the title alone.
                String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart registers
     * only when the field is null, and onStop unregisters and clears it, so one start and stop
     * pair never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Installs playlists produced by Audio603968_PlaylistManager. LOADED and EXPANDED both take
     * the manager's current playlist, carry over the current shuffle and repeat modes, sync it
     * with the service, and redraw the list and indicators; LOADED also saves it and refreshes the
     * controls. NOT_LOADED falls back to expanding. EXPANDED ends the spinner even when no
     * playlist came back, and ERROR ends it only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev528355.app507036.Audio603968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced. The service receives the new playlist only
                // if it holds none or was playing the old one, so a different playlist the service
                // is playing is left alone.
                boolean runPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Read before the swap, so the modes come from the preferences or, failing those,
                // from the old playlist.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio603968_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // syncPlaylist carries the service's current track and player state over to
                    // the new list before the view is rebuilt.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist(); // Save updated playlist if it was loaded

                    if(runPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();
                    // Resumes the pause blink for a paused service, as onServiceConnected does.
                    if(audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) blinkHandler.start();
                    }
                }
            } else if("com.mivorio.dev528355.app507036.Audio603968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the playlist is rebuilt from its sources.
                expandPlaylist();
            } else if("com.mivorio.dev528355.app507036.Audio603968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean runPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio603968_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(runPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshSpinner();
            } else if("com.mivorio.dev528355.app507036.Audio603968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev528355.app507036.Audio603968.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if(statusMessage != null) {
                    // STATUS must name a PlaylistStatus constant exactly, or valueOf throws;
                    // statuses other than ERROR_EXPANDING change nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Binds AudioService unless it is bound or a bind is already pending, binds the cache service
     * unless it is bound, and registers the three local receivers once each. The controls are
     * refreshed last. Until the connection arrives, audioService may be null, and the controls
     * then show the idle state.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second bind while one is in flight; onStop clears it only when the
        // connection had been marked bound.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            // An intent without categories still matches this filter; the category only lets in
            // intents that carry DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603968.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603968.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603968.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes onStart. First, an expandable playlist is saved, unless the manager is already saving
     * or expanding, so no second save starts while one is running. Then the cache task is
     * cancelled, both services are unbound, all three receivers are unregistered, the cached views
     * are dropped and the spinner stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio603968_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the lookups after a restart find the current ones. With
        // seekBar null, progressUpdater also stops reposting itself.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info dialog state, the refresh flags and the title; onCreate reads the same
     * keys back, so renaming a key here means renaming it there too. The dialog's scroll offset is
     * written only while the dialog is showing; otherwise the key is absent and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A lookup still running is saved as its item, which onCreate restores into
        // pendingTrackInfoItem.
        if(pendingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

    /**
     * Cleared when the cache connection drops.
     */
    private TrackInfoLoader cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read by both share paths for the fallback label.
     */
    int trackIndex = -1;
    /**
     * -1 in both pending fields means no sound request is waiting; the two are set together and
     * cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart by the player type from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast, reused by showToast.
     */
    private Toast toast = null;
    /**
     * Starting tint; applyThemeColors replaces it when a button color is given or the toolbar
     * theme resolves.
     */
    private int themeColor = -536870913;
    /**
     * Tint for the indicators in their off state; applyThemeColors sets it to themeColor or to the
     * theme's secondary text color.
     */
    private int inactiveColor = -536870913;
    private int backgroundColor;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The list on screen. It is replaced by the manager's result, or in onServiceConnected by the
     * service's own instance of the same playlist.
     */
    private Playlist playlist;

    /**
     * Asks the manager to rebuild the playlist from its sources. Before the service starts, an
     * empty playlist carrying the name, source, modes and owner class is stored as the manager's
     * current playlist. The intent names the four parallel resource arrays and the save file, and
     * asks for a save after expansion. The result comes back as PLAYLIST_EXPANDED or ERROR, and
     * the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603968.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio603968_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio603968/playlist_71";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio603968_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603968_track_files);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603968_track_titles);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603968_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603968_track_types);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", DEFAULT_FILENAME);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Asks the manager to read DEFAULT_FILENAME, passing maxAge as MAX_AGE_MILLISECS. The reply
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     * onCreate passes 0 while track info is being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603968.PlaylistManager.action.LOAD",
                null, this, Audio603968_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", DEFAULT_FILENAME);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The playlist is handed to the manager as its current playlist before the SAVE intent starts,
     * so the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603968.PlaylistManager.action.SAVE",
                null, this, Audio603968_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", DEFAULT_FILENAME);
        Audio603968_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * When set, track 0 plays once. onCreate sets it to false, and onServiceConnected and
     * refreshPlaylistView clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;

    /**
     * onCreate reads it from R.id.recycler and configures it at once, so the layout must contain
     * that view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the playlist comes from sources the manager can expand; it decides whether onRestart
     * and onStop refresh and save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Shows the refresh menu item. It is set when the playlist can be expanded and is saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * A spinner request made before the menu existed. It is saved across recreation, so the
     * spinner comes back after a rotation.
     */
    private boolean progressWhenReady;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * bindPending is true from a bind call until onStop finds the connection bound.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private MenuItem refreshMenuItem;
    /**
     * These flags gate the long-press entries; each one is checked again when its entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the pause blink, flipped on each tick.
     */
    private boolean indicatorVisible = false;
    private boolean cacheBound;
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted by
     * showTrackInfo and the dialog code run there, even when they are posted from another thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation at creation, recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track to play once the service and the playlist are both ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Moves the seek bar once a second while the service plays. It stops by itself when
     * audioService is null, when onStop has cleared seekBar, or when the service stops playing;
     * refreshPlaybackUi posts it again. A position of -1 goes to setProgress, which clamps it to
     * the bar's minimum, and the time shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService == null) return;
            if(seekBar != null) {
                int position = audioService.getCurrentPosition();
                if(position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, so the time flashes
     * while playback is paused. The Paused state starts it, and resetBlink and onDestroy stop it.
     * The ticks do nothing until the view has been looked up.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                if (indicatorVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                indicatorVisible = !indicatorVisible;
            }
        }
    });

    /**
     * Scrolls the list to the row saved by saveListPosition, or to 0 when nothing was saved. It
     * uses the activity's own preferences, not the PREFERENCES_NAME file.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current track. commit writes the values before returning.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1) position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Prepares a new playlist to replace the one the service holds. If the service's list differs
     * from this activity's list but is the same playlist, the new list takes over the track the
     * service is on. If it is a different playlist, the method returns without touching the
     * service. In every other case the player state is copied over, and the service receives the
     * new list with retryCount reset. Without a service or with a null list, nothing happens.
     */
    private void syncPlaylist(Playlist newpl) {
        if(audioService != null && newpl != null) {
            Playlist oldpl = audioService.getPlaylist();
            if (oldpl != null) {
                Playlist.sync();
                // matches is checked against the playlist field. The shown callers pass that same
                // field as newpl, so here the two are one object.
                if(!oldpl.matches(playlist)) {
                    if(!oldpl.isSamePlaylist(newpl)) {
                        return;
                    }

                    // Set the current track based on the service/player play status
                    int newTrackIndex = oldpl.getCurrentIndex();

                    // Make sure new playlist gets the same track that was currently playing in the
                    // old playlist. If they differ use the currently playing track
                    if (newTrackIndex == -1 || !AudioItem.areSame(newpl.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        // Worked case: service list current index 3, and newpl's item 3 matches the
                        // service's current item, so newpl gets index 3. Otherwise the service's
                        // current item is looked up in newpl, first by item and then by uri. An
                        // index of -1 leaves newpl's current index unchanged.
                        AudioItem trackItem = audioService.getCurrentItem();
                        if(trackItem != null) {
                            newTrackIndex = newpl.indexOf(trackItem);
                            if(newTrackIndex == -1) newTrackIndex = newpl.indexOfUri(trackItem.uri);
                        } else {
                            newTrackIndex = -1;
                        }
                    }

                    // If possible set the current track of the new list to the old one
                    if(newpl.isValidIndex(newTrackIndex)) newpl.setCurrentIndex(newTrackIndex);
                }

                // Set the new state based on the service/player status
                newpl.playerState = audioService.getState();
            }
            audioService.setPlaylist(newpl);
            audioService.retryCount = 0;
        }
    }

    /**
     * Builds the share text for one item, always wrapped in the listening_to string. A title gets
     * artist, album and year in parentheses, joined by commas, with empty parts skipped; a remote
     * item then appends its uri after a space. Without a title, the uri alone is used. Example:
     * title "Song", artist "A", no album, year "1999", local file gives "Song (A, 1999)". A null
     * item gives listening_to around an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artistName = item.artist, albumTitle = item.album, sourceName = item.year;
                boolean hasArtist = artistName != null && artistName.length() > 0,
                        hasAlbum = albumTitle != null && albumTitle.length() > 0,
                        hasSource = sourceName != null && sourceName.length() > 0;
                if(hasArtist || hasAlbum || hasSource) {
                    trackTitle = trackTitle + " (";
                    if(hasArtist) {
                        trackTitle += artistName;
                        if(hasAlbum) trackTitle += ", " + albumTitle;
                        if(hasSource) trackTitle += ", " + sourceName;
                    } else if(hasAlbum) {
                        trackTitle += albumTitle;
                        if(hasSource) trackTitle += ", " + sourceName;
                    } else if(hasSource) {
                        trackTitle += sourceName;
                    }
                    trackTitle += ")";
                }

                if(item.isRemote()) {
                    if(trackTitle.length() > 0) trackTitle += " ";
                    trackTitle += item.uri;
                }
                nowPlayingText = trackTitle;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Settings.System.canWrite exists only from API 23, so earlier versions report true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request in the pending fields, then asks for confirmation. OK opens the system
     * screen for this app's write-settings permission through startActivityForResult, and
     * onActivityResult picks the request up again. Cancel or dismissing the dialog clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI selects which application's switch the settings screen
                        // shows.
                        intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                        startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The preferences file for the shuffle and repeat modes, separate from the activity-private
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. The stored string must be a constant name,
     * which setRepeatMode writes with mode.name(); anything else makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
            return mode;
        }
        return null;
    }

    /**
     * The saved preference wins. The playlist's mode, the service's mode and finally OFF are used
     * only when loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Works like loadRepeatMode for the shuffle mode, stored under PLAYLIST_MODE_KEY and
     * defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
            return mode;
        }
        return null;
    }

    /**
     * Same fallback order as getRepeatMode: the preference, then the playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * True only when a service reference exists and it holds the same playlist as this screen;
     * most controls and the playback receiver act only then.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and plays its current
     * index, or index 0 when there is no playlist. Prev and next go through the service only while
     * it plays this playlist; otherwise they move the playlist's own current index and redraw the
     * list. The shuffle indicator toggles the mode, and the repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if(view == null) return;
        switch (view.getId()) {
            case R.id.play:
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getString(R.string.Audio603968_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio603968");
                }
                break;
            case R.id.pause:
                if(audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                if (isServicePlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if(playlist == null)
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                else {
                    playlist.previous();
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.next:
                if (isServicePlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if(playlist == null)
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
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
                }
                break;
        }
    }

    /**
     * SEQUENTIAL, and any mode not listed, shows the plain shuffle icon in the inactive color.
     * SHUFFLE only changes the tint to themeColor and keeps the current drawable. Without the
     * indicator in the layout, nothing happens.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button == null) {
            return;
        }

        switch(mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, shuffling each when
     * shuffle is turned on. Then it redraws the indicator, saves the mode and shows the toast if
     * one is given. The service's list is shuffled only when its order differs from this screen's
     * list; when both share one object, as after onServiceConnected, the shuffle above already
     * covers it. Without a local playlist, the service's list is always shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * OFF and any mode not listed show the plain repeat icon in the inactive color. ONE_TRACK
     * shows the repeat-one icon in themeColor. ALL_TRACKS shows the plain icon and ends with the
     * themeColor filter, the last one set. Without the indicator in the layout, nothing happens.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(indicator == null) {
            return;
        }

        switch(mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to this playlist, then redraws the indicator and saves
     * the mode under REPEAT_MODE_KEY; from then on getRepeatMode reads that saved value first. The
     * toast is optional.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if(audioService != null) audioService.setRepeatMode(mode);
        if(playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Reuses one Toast, created on first use, so quick taps change the text of the same toast.
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message == null || message.length() == 0) return;

        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if(toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * A toolbarColor of -1 leaves the control bar background alone; buttonColor, including -1,
     * goes to applyThemeColors.
     */
    @Override
    protected final void applyColors(int toolbarColor, int buttonColor) {
        if(toolbarColor != -1) {
            this.backgroundColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.backgroundColor);
        }
        applyThemeColors(buttonColor);
    }

    /**
     * Picks themeColor and inactiveColor, then tints the controls. A buttonColor of -1 means use
     * the toolbar theme's text color; if that theme attribute does not resolve, themeColor keeps
     * its previous value. inactiveColor starts as themeColor and becomes the theme's secondary
     * text color when the theme resolves. The indicators get inactiveColor here, and
     * updateShuffleIndicator and updateRepeatIndicator later apply themeColor for active modes.
     */
    private void applyThemeColors(int buttonColor) {
        if(buttonColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                buttonColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.themeColor = buttonColor;
            }
        } else {
            this.themeColor = buttonColor;
        }

        inactiveColor = themeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), themeColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if(playIcon != null) playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if(pauseIcon != null) pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView statusView = (TextView)findViewById(R.id.track_title);
        if(statusView != null) statusView.setTextColor(themeColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if(currentTime != null) currentTime.setTextColor(themeColor);
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if(prevIcon != null) prevIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if(nextIcon != null) nextIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if(totalTime != null) totalTime.setTextColor(themeColor);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Preferences file for the shuffle and repeat modes, used with the two keys below.
     */
    static final String PREFERENCES_NAME = "com.mivorio.dev528355.app507036.AudioActivity";
    static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Context-menu group ids. onCreateItemContextMenu adds items under them and
     * onContextItemSelected switches on them, so the two must agree. The values only need to
     * differ from each other; they are kept apart from the request codes, even where the numbers
     * match.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_CACHE_FILE = 11;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_ADD_TO_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE = 13;
    private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * The sound request codes double as runtime permission request codes, so
     * onRequestPermissionsResult can map them back to a sound type. REQUEST_SYSTEM_SETTINGS marks
     * the return from the settings screen in onActivityResult.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_SYSTEM_SETTINGS = 50;

    /**
     * Ids of the managed dialogs that are built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * DEFAULT_FILENAME is the saved playlist file used by load, save and the cache play path.
     * CACHE_FILENAME is the file the cache service selects when it connects.
     */
    private static final String DEFAULT_FILENAME = "Audio603968_playlist.json";
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Reloads the ad into contentAdLayout after the base class's refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen. The control bar is inflated from its stub, each button is wired to
     * onClick, the list gets a linear layout, and the saved dialog and flag state is restored.
     * Next, the playlist is either requested from the manager, built directly from the resource
     * arrays, or left to a manager job that is already running. Last come the music volume stream,
     * ads, the display rotation and the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here because onStart, which registers the receivers through it, runs after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio603968_activity_title);

        ViewStub bottomBarStub = (ViewStub) findViewById(R.id.music_controls);
        if(bottomBarStub != null) {
            bottomBarStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated layout's root instead of replacing it with a
            // stub-assigned id.
            bottomBarStub.setInflatedId(ViewStub.NO_ID);
            View inflated = bottomBarStub.inflate();
            if(inflated == null) {
                bottomBarStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list is configured right away, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        // Kept in a field so saveListPosition and restoreListPosition can read and set the scroll
        // position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote. A saved pending lookup item also counts as
        // restoring track info, which changes how the playlist is loaded below.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null) restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title straight away, before the service reports anything.
            if(statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity after a
        // rotation does not auto-play again.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // With no manager job running, an expandable playlist is loaded from its saved file, and
        // any other playlist is built here from the four resource arrays and shown at once. While
        // a job is running, its result will arrive by broadcast. In that case the flags are
        // recomputed only on a fresh start, because a restored state already carries them, and the
        // spinner resumes if the job is an expansion.
        if(!Audio603968_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603968_track_types, R.array.Audio603968_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist younger than one day is reused unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // The direct build uses the same name as expandPlaylist, and the modes come from
                // getShuffleMode and getRepeatMode, so the list starts in the saved modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio603968/playlist_71";
                expander = expander.addTracks(this,
                        R.array.Audio603968_track_files,
                        R.array.Audio603968_track_titles,
                        R.array.Audio603968_track_descriptions,
                        R.array.Audio603968_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if(savedInstanceState == null) {
                // Enable refresh if playlist can be expanded
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio603968_track_types, R.array.Audio603968_track_files);
            }
            if(Audio603968_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add the ad view
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors use the toolbar theme's text color.
        applyThemeColors(-1);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shows the current playlist. The adapter is created on the first call and later only given
     * the new playlist; then the saved scroll position is restored. When a service and a playlist
     * exist, a pending auto-play runs only if the service is stopped, or paused on another
     * playlist, so running playback is never interrupted. Example: autoPlayTrack 2 while the
     * service is playing starts nothing, but autoPlayTrack is still cleared. With no pending track
     * and autoPlayFirst false, the method returns early.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }

        // specify an adapter
        if (recyclerView.getAdapter() == null) {
            // The activity serves as the adapter's context, context-menu listener and item-click
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio603968));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean runPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                boolean paused = audioService.isPaused();
                if(stopped || (paused && !runPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if(!autoPlayFirst) return;
                boolean runPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                boolean paused = audioService.isPaused();
                if(stopped || (paused && !runPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The track-info fields hold the dialog's text between the lookup and onPrepareDialog, and
     * onSaveInstanceState keeps them across recreation.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a write on one thread visible to reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * The item being looked up. It is set before the progress dialog opens and restored after
     * recreation.
     */
    AudioItem pendingTrackInfoItem;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True while the info dialog is open; both its OK button and cancelling clear it.
     */
    boolean showingTrackInfo;

    /**
     * Receives a finished lookup and clears the task and the pending item at once, so cancelling
     * has nothing left to stop. The rest is posted to mainHandler so it runs on the main thread
     * whichever thread calls this method. There the progress dialog goes away, the title and
     * stream-statistics texts are built, artist, album and year are emptied, the description is
     * copied from the item, the scroll resets and the info dialog opens.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    // Only the very instance returned by TrackInfo2.empty() counts as empty,
                    // because this is an identity comparison.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineBreak = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item title "Radio One" with song "Tune" gives "Radio One",
                            // a blank line, then "Tune".
                            trackInfoTitle = item.title + lineBreak +
                                    lineBreak + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 counts as offline and any other value as online. Current
                        // and unique listeners share one line, followed by lines for peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast =
                                getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, while onPrepareDialog
     * runs before each showing. That is why the contents are filled in there, and why
     * updateTrackLabels removes the info dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // Closing the dialog and cancelling it both clear
                                // showingTrackInfo, so onSaveInstanceState no longer records it as
                                // open.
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
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With a lookup running, cancelling stops it, drops the pending item and
                        // removes the dialog so the next one is built fresh; with no task, nothing
                        // happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Fills in or starts what each dialog shows. For the info dialog, the title always shows, and
     * each of the five other sections shows only when its text is non-empty. For the progress
     * dialog, the lookup for pendingTrackInfoItem starts, with the task chosen by the item's
     * source. Without a pending item, a failure toast is posted instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if(showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title falls back to the "track has no title" string.
                    if(textView != null) textView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if(artistLine != null) artistLine.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if(albumLine != null) albumLine.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if(yearLine != null) yearLine.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descHeading != null) descHeading.setVisibility(View.VISIBLE);
                        if(descLine != null) descLine.setVisibility(View.VISIBLE);
                        if(textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out;
                                // scrolling at once would be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descHeading != null) descHeading.setVisibility(View.GONE);
                        if(descLine != null) descLine.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_INFO:
                // Live streams use StreamInfoTask, except when the uri is null or equals
                // lastBadHtml; then empty info is shown at once. Assets are read through an asset
                // file descriptor, and any other item uses FileInfoTask on its uri. The started
                // task goes into trackInfoTask so cancelling or onDestroy can stop it.
                if(pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    if (item.type.isLiveStream()) {
                        if(isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask.ResultListener listener = new Audio603968StreamInfoListener(this, item);
                            StreamInfoTask loader = new StreamInfoTask(listener);
                            trackInfoTask = loader;
                            loader.execute(new String[] { item.uri } );
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new Audio603968FileTrackInfoListener(this, item);
                        if(item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                String uri = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is joined to the uri with a slash;
                                // for example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    uri = audioFolder + "/" + uri;
                                }

                                assetTask.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if(mainHandler != null) {
                                    mainHandler.post(new Audio603968FallbackTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask metadataTask = new FileInfoTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if(mainHandler != null) {
                        mainHandler.post(new Audio603968TrackInfoFailureToast(this));
                    }
                }
                break;
        }
    }

    /**
     * False for a null url and for the url recorded in lastBadHtml; it lets stream lookups for
     * that address be skipped.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Before the base class runs, cancels any running lookup, stops the blink, and drops the
     * service and pending-item references.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if(blinkHandler != null) {
            blinkHandler.stop();
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that state is being retained across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Obtained first thing in onCreate. All three receivers are registered and unregistered
     * through it, so these broadcasts stay inside the app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Checks the cache service's record for every playlist track against the files on disk and,
     * when a service reference exists, against what it is playing. It reads the activity's fields
     * from the background thread and returns a Boolean saying whether any record changed;
     * onPostExecute then redraws the list. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio603968 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if(activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                // deleteAfterAction is read from isAutoDownloadEnabled and decides below whether
                // queued tracks start downloading.
                boolean deleteAfterAction = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null) {
                    boolean playingLivePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the item compared below is
                    // AudioItem.empty() rather than the service's current item.
                    AudioItem livePlayingTrack = playingLivePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for(int i = 0; i < count; ++i) {
                        if(isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) continue;
                        String uri = item.uri;
                        boolean livePlayingCurrentTrack = item.isSameAs(livePlayingTrack);

                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem trackCache = activity.cacheService.getCacheItem(uri);
                            // A record marked downloaded is cleared when caching is off, the
                            // record has no file name, or the file is gone. Example: downloaded,
                            // file name "x", path missing gives setDownloaded(uri, false), and
                            // changed becomes true.
                            if (trackCache.downloaded) {
                                String filename = trackCache.fileName;
                                boolean downloadedFileVisible = cacheEnabled && activity.cacheService != null &&
                                        filename != null && filename.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(filename)).exists();
                                if (!downloadedFileVisible) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if(trackCache.state == CacheItem.CacheState.DOWNLOADED) {
                                String filename = trackCache.fileName;
                                boolean downloadedFileVisible = cacheEnabled && activity.cacheService != null &&
                                        filename != null && filename.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(filename)).exists();
                                if(downloadedFileVisible) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = trackCache.state;
                            // With the setting on, queued tracks start downloading, but only
                            // cacheable tracks that are not live streams.
                            if(deleteAfterAction && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            } else {
                                // A track left in PLAYING or STREAMING that is not the service's
                                // current track on this playlist is set to STOPPED.
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!playingLivePlaylist || !livePlayingCurrentTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged in any other state.
                        if(playingLivePlaylist && livePlayingCurrentTrack) {
                            CacheItem.CacheState newState;
                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else if(activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                newState = null;
                            }
                            if(newState != null) {
                                activity.cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run, and play states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if(isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) continue;
                        String uri = item.uri;
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem trackCache = activity.cacheService.getCacheItem(uri);
                            if (trackCache.downloaded) {
                                String filename = trackCache.fileName;
                                boolean downloadedFileVisible = cacheEnabled && activity.cacheService != null &&
                                        filename != null && filename.length() > 0 &&
                                        new File(activity.cacheService.getFilePath(filename)).exists();
                                if (downloadedFileVisible) {
                                    // A downloaded record whose file exists needs no change, so
                                    // the loop moves on without marking the result as changed.
                                    continue;
                                } else {
                                    activity.cacheService.setDownloaded(uri, false);
                                }
                                changed = true;
                            } else {
                                if(trackCache.state == CacheItem.CacheState.DOWNLOADED) {
                                    String filename = trackCache.fileName;
                                    boolean downloadedFileVisible = cacheEnabled && activity.cacheService != null &&
                                            filename != null && filename.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(filename)).exists();
                                    if(downloadedFileVisible) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task never touches the list.
            if(isCancelled()) {
                return;
            }

            // The Boolean from doInBackground is unboxed here; a run that changed nothing returns
            // false.
            Boolean changed = (Boolean)result;
            if(changed && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
                if (recyclerViewAdapter != null) recyclerViewAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called by the track-info callbacks (Audio603968FileTrackInfoListener,
     * Audio603968FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
     * dropped so cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        removeDialog(DIALOG_TRACK_INFO);
    }
}
