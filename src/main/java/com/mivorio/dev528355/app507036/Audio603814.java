/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService by sending it start-service intents for play, pause, stop, previous
 * and next. Broadcasts from that service and from the playlist manager service then update the
 * seek bar, title and list. Both AudioService and AudioCacheService are bound in onStart and
 * unbound in onStop, and three local receivers are registered and unregistered in the same pair.
 * Shuffle and repeat modes are kept in private preferences and pushed to this activity's playlist
 * and to the service's. Row context menus offer track info dialogs, cache downloads, and setting a
 * track as ringtone, notification or alarm sound after a write-settings and storage permission
 * chain.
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
 * Activity that is its own row click listener, row context-menu listener and button click
 * listener, so adapter rows and transport controls all route into the methods below. Playback
 * itself runs in AudioService; this class only sends it intents and mirrors its state.
 */
public class Audio603814 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    private static boolean enabled = true;
    /**
     * One access policy shared by every instance; checkAccess asks it whether this screen may
     * open, passing "none" as the second argument.
     */
    private static MivorioActivity.AccessPolicy adHelper = new MivorioActivity.AccessPolicy();

    /**
     * Fetched in onCreate; onStart registers receivers through it without a null check, so it
     * relies on onCreate running first, which the activity lifecycle guarantees.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers one only when its field is null, and onStop unregisters and nulls it, so
     * repeated start and stop cycles never register twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop, so a background pass over the cache does not run on after
     * the screen is hidden.
     */
    private CacheSyncTask cacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Reference taken from the binder in onServiceConnected. onStop unbinds but leaves this field
     * set; onDestroy clears it.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Stays -1 in the code here and is only passed to TrackLabels.getLabel when a fallback share
     * text is built.
     */
    int currentIndex = -1;
    /**
     * Sound assignment waiting on permissions: 1 ringtone, 2 notification, 3 alarm, matching the
     * context-menu group ids and the permission request codes. Both this and pendingTrackPos go
     * back to -1 after every outcome, granted or not.
     */
    private int pendingRingtoneType           = -1;
    private int pendingTrackPos               = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType          = PlayerType.STREAM;

    /**
     * Looked up again in updatePlaybackUi and resetProgress, and nulled in onStop so a restarted
     * activity does not keep a stale view.
     */
    private SeekBar seekBar;
    /* Blinks the current time while playback is paused */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each BlinkTimer tick flips the current-time text between visible and invisible.
            // Nothing happens until setCurrentTimeText has looked the view up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private Toast toast = null;
    private int backgroundColor;
    private int accentColor = 0xdfffffff;
    private int tintColor   = 0xdfffffff;
    /**
     * Starts false, so the first tick after startBlinking hides the time and the second shows it
     * again.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so onTrackInfoReady and the
     * track-info callbacks can post UI work to it from a worker thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and time once a second while the service plays. It reposts itself
     * through the seek bar only when isPlaying is true, so pausing or stopping ends the loop;
     * updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) return;
                int position = audioService.getCurrentPosition();
                // A position of -1 from the service means no position is known, so the time text
                // falls back to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
     * bindRequested is set before bindService and reset in onStop together with serviceBound, so
     * onStart does not issue a second bind while one is still connecting.
     */
    private boolean serviceBound              = false;
    private boolean bindRequested             = false;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Feature switches, all on here. The first four gate entries in the row context menu and their
     * handlers; the last controls the share action in the options menu.
     */
    private boolean ringtoneMenuEnabled        = true;
    private boolean notificationMenuEnabled    = true;
    private boolean alarmMenuEnabled           = true;
    private boolean shareMenuEnabled           = true;
    private boolean shareActionEnabled         = true;

    /**
     * -1 means no color was given: a -1 toolbar color leaves the control bar background as it is,
     * and a -1 accent makes applyThemeColors take the color from the toolbar theme.
     */
    @Override
    protected final void applyColors(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            backgroundColor = toolbarColor;
            final LinearLayout overlay = (LinearLayout) findViewById(R.id.music_controls);
            if (overlay != null)
                overlay.setBackgroundColor(backgroundColor);
        }
        applyThemeColors(accentColor);
    }

    /**
     * Derives two colors and paints the playback controls: accentColor for the play, pause, prev
     * and next buttons and the title and time texts, tintColor for the shuffle and repeat
     * indicators. updateShuffleIndicator and updateRepeatIndicator later switch an indicator to
     * accentColor when its mode is active.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            // If the toolbar theme attribute resolves to 0, accentColor keeps its previous value,
            // initially 0xdfffffff.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
        } else {
            this.accentColor = accentColor;
        }
        // tintColor defaults to the accent and is replaced by the theme's secondary text color
        // whenever the theme attribute resolves.
        tintColor = this.accentColor;

        int tt = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tt != 0)
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, tt), this.accentColor);

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        TextView nowPlaying = (TextView) findViewById(R.id.track_title);
        if (nowPlaying != null) nowPlaying.setTextColor(this.accentColor);

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) time.setTextColor(this.accentColor);

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.next);
        if (view != null) view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        nowPlaying = (TextView) findViewById(R.id.time_total);
        if (nowPlaying != null) nowPlaying.setTextColor(this.accentColor);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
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
        return getString(R.string.Audio603814_activity_title);
    }

    @Override
    protected final boolean checkAccess() {
        return adHelper.isAllowed(this, "none");
    }

    /**
     * Lets the base class refresh first, then loads a new ad into this screen's content ad
     * container.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state and compared against the no_track string to decide whether the service's
     * title may replace it.
     */
    private String statusText;
    /**
     * Brings the seek bar, time texts, title and play/pause buttons in line with the service. When
     * the service holds this playlist the bar is enabled and sized to the track duration;
     * otherwise everything returns to 0:00 and the no_track title. Nothing happens if the layout
     * has no seek bar.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // The bar is enabled even before the track is prepared; in that case it just sits at 0.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                int duration;
                int position;
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when the title view has not been looked
                // up yet (playTrackAt nulls it for this purpose) or the current status is empty or
                // no_track, so a message set from a broadcast is not overwritten.
                if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
                    setTrackTitle(audioService.getNowPlayingText());
                position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // Only a playing service gets the once-a-second updater; a paused one keeps the
                // last position shown.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else seekBar.setProgress(0);

            // The listener is replaced on every call. Only user drags act: they seek when the
            // service holds this playlist, and the time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public void onStopTrackingTouch(SeekBar bar) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Rows are redrawn so they reflect that this playlist is no longer the one in the
            // service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops the blink and forces the time visible, so a stop that lands on an invisible tick does
     * not leave the time hidden. It does nothing until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the text is kept even if the view
     * is not there yet, and finds the view lazily on first use.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    private TextView trackTitleView;

    /**
     * Looks the view up once and caches it; a missing view is tried again on the next call.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String t) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(t);
        }
    }

    /**
     * Rewinds the bar and time display to zero, finding the seek bar first if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. A valid tap plays
     * the track and logs an Audio/Play analytics event.
     */
    @Override
    public final void onItemClick(int pos) {
        if (pos < 0) return;
        playTrackAt(pos);
        getEventName();
        getString(R.string.Audio603814_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603814");
    }

    /**
     * Marks pos as the playlist's current track, then, if the adapter has an item there and a
     * service reference exists, hands the playlist to the service and sends it a play intent with
     * the track index. Without a service reference nothing is played.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) playlist.setCurrentIndex(pos);
        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(pos);

        if (item != null) {
            if (audioService != null) {
                Intent start;

                // The service gets this playlist before the play intent so the index refers to
                // these tracks; the retry counter and auto-resume are cleared for the fresh start.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                start.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", pos);
                // Started as well as bound, so the service keeps running after onStop unbinds.
                startService(start);

                // Forces updatePlaybackUi to take the title from the service.
                trackTitleView = null;
                // When not bound yet, the same intent is used to bind and onServiceConnected
                // refreshes the UI; when bound, the refresh happens right away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(start, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * On connection: takes the service, refreshes the UI and resumes the pause blink, then
     * reconciles playlists. An empty service list receives this playlist; one that isSamePlaylist
     * is adopted as this activity's playlist so both sides share index and order; a different
     * non-empty one is left alone. Finally a pending auto-play runs: the launch intent's track
     * first, otherwise track 0.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist serverList = audioService.getPlaylist();
                if (serverList == null || serverList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(serverList)) {
                    // Adopting the service's object means track changes made by the service are
                    // seen here without copying.
                    playlist = serverList;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(serverList);
                }
                // autoPlayTrack comes from the launching intent and is consumed here, so a
                // reconnect after onStop and onStart does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The cache service is configured on every connection, including reconnects after onStop and
     * onStart: first its file is selected, then this activity's cache file is merged in.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio603814_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingDialog is dropped together with the connection.
            pendingDialog = null;
        }
    };

    /**
     * Each menu item carries the action in its group id (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the track position in its item id, which onContextItemSelected decodes.
     * An invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices that report a phone type.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Splits the selected item back into track position (item id) and action (group id). An id of
     * -1 or an unknown group goes to the base class; a known group returns true even when its
     * guard skipped the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                /* Track info */
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        // Set before showDialog because onPrepareDialog reads it to start the
                        // lookup.
                        gettingTrackInfo = ai;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            // The three sound groups share one flow: if the app may write system settings (always
            // so below API 23) it goes straight to the storage permission step, otherwise it asks
            // for the write-settings screen first. The group id travels on as the sound type.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The text lists the track's title, album, artist and, for remote
                            // items, URI, and goes out as a plain-text ACTION_SEND.
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, currentIndex));
                            }
                            shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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

            // Download then play: builds a PLAY intent for AudioService carrying the track index,
            // player type 0, playlist id, playlist-manager prefix, optional title and a pending
            // intent that reloads the saved playlist file, wraps it in a PendingIntent and gives
            // it to the cache download so playback can start when the file is ready. Live streams
            // and uncacheable items are skipped.
            case 11:
                /* Download, then play */
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents apart: PendingIntent
                        // matching ignores extras, so with flag 0 a repeated request code and
                        // equal intent would return an earlier PendingIntent still holding its old
                        // extras.
                        final int reg = IdGenerator.next();
                        final Playlist p = playlist;
                        String title = ai.title;
                        final Intent base = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null,
                                this, AudioService.class);
                        base.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", position);
                        base.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            base.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", p.id);
                        }
                        base.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio603814_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            base.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", title);
                        }

                        final Intent load = Audio603814_PlaylistManager.createLoadIntent(this, "Audio603814_playlist.json");
                        final PendingIntent loadIntent = PendingIntent.getService(this,
                                IdGenerator.next(), load, 0);
                        base.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        final PendingIntent queueIntent = PendingIntent.getService(this, reg, base, 0);
                        if (queueIntent != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY set and the
                            // pending play intent attached.
                            if (cacheService != null) {
                                cacheService.download(ai.uri, false, true, queueIntent);
                            } else {
                                final Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", ai.uri);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", queueIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getString(R.string.Audio603814_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio603814");
                        } else {
                            // A null PendingIntent leaves nothing to queue, so the user is told
                            // the audio service could not be started.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                /* Download */
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    // Same cacheable, non-live filter as download-then-play, but without autoplay;
                    // without a bound cache service the request is sent as an intent with AUTOPLAY
                    // false.
                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream()) {
                        final Intent cacheIntent;
                        if (cacheService == null) {
                            cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", ai.uri);
                            cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else  {
                            cacheService.startDownload(ai.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null)
                        cacheService.cancelDownload(ai.uri);
                }
                break;

            // Both play the selected track exactly like a row tap, including the analytics event.
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getString(R.string.Audio603814_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603814");
                break;

            // Pause here and stop below act only when the row is the current track of the playlist
            // the service holds; for any other row they do nothing.
            case 16:
                /* Pause */
                if (audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                /* Stop */
                if (audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // Restart: for the track the service is on, seek to 0 and reset its cached resume
            // position; for any other track only the cached position is reset, which needs the
            // cache service. The list is redrawn only if one of these ran.
            case 18:
                /* Restart from the beginning */
                if (audioService != null && this.playlist != null) {
                    boolean updated = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(this.playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else {
                        if (cacheService != null) {
                            String uri = this.playlist.getUri(position);
                            cacheService.setPosition(uri, 0);
                            updated = true;
                        }
                    }
                    if (updated) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deleting goes straight to a bound cache service, or as a DELETE intent when none is
            // bound.
            case 19:
                /* Delete the cached file */
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", ai.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCacheEntry(ai.uri);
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
     * True when the service holds the same playlist as this activity, whatever its playback state,
     * paused and stopped included.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Fills the track-info dialog fields. With real info the title becomes the item title, a blank
     * line and the song title (item "Morning" and song "Song A" give "Morning", an empty line,
     * then "Song A"), and the status field lists online state, listeners, peak, max and bitrate.
     * Empty info is detected by identity with TrackInfo2.empty(). Artist, album and year are
     * always cleared; the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        if (info != null && info != TrackInfo2.empty()) {
            String endl = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ?
                    item.title + endl + endl + info.getSongTitle() : item.title;
            // Any non-zero status reads as online.
            trackInfoShoutcast = getString(info.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast += endl + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + endl;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + endl;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners,  info.maxListeners) + endl;
            trackInfoShoutcast += getString(R.string.metadata_bitrate,        info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Result callback for info lookups. Task and item are cleared at once so onDestroy and the
     * progress dialog's cancel find nothing to stop; the dialog work is posted to the main-thread
     * handler, where the progress dialog is removed, fields filled, scroll reset to the top and
     * the info dialog shown.
     */
    void onTrackInfoReady(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        gettingTrackInfo = null;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(PROGRESS_DIALOG);
                fillTrackInfo(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(ALERT_DIALOG);
                isNewError(item.uri);
            }
        });
    }

    /**
     * Shows one of play and pause. A playing flag counts only when the service holds this
     * playlist, so another playlist's playback leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the transport and mode buttons. Play hands this playlist to the service and plays
     * its current index (0 without a playlist). Prev and next go to the service when it holds this
     * playlist; otherwise they only move the local cursor and redraw the list. Shuffle toggles;
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View vi) {
        if (vi == null) return;

        int id = vi.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                final Intent intent;

                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", (playlist != null) ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio603814_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603814");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode rm = getRepeatMode();
            switch (rm) {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or
     * outside-touch dismissal goes to the cancel listener.
     */
    private void showPermissionDialog(final String message,
                                DialogInterface.OnClickListener listener,
                                DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shuffle and repeat modes live in this named private file, separate from the per-activity
     * file that saveListState writes through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode from preferences first. loadShuffleMode returns null only when
     * getPrefs does, and otherwise yields the stored mode or SEQUENTIAL, so the playlist and
     * service fallbacks matter only in that case.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    /**
     * SHUFFLE keeps the current icon and colors it with the accent; SEQUENTIAL and any other mode
     * restore the shuffle icon in the muted tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, reshuffling when
     * SHUFFLE is chosen, then updates the indicator, stores the mode and shows the optional toast.
     * Menu selections pass a null toast, so they change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When the local list was just shuffled and the service's list already has the same
            // order, the service's list is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit writes synchronously, so the stored mode is on disk before the method
                // returns.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Same resolution order as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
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
     * An unknown stored name makes valueOf throw IllegalArgumentException; a missing key yields
     * OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * ONE_TRACK gets its own icon. ONE_TRACK and ALL_TRACKS are colored with the accent to show an
     * active repeat; OFF and other values use the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through its own setter rather than through its
     * playlist object; the local playlist, indicator, stored preference and optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Repaints both indicators from the resolved modes; called after the service connects and
     * after a new playlist arrives.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The playlist shown in the list and handed to the service; built in onCreate, or replaced by
     * the playlist manager's broadcasts or by the service's own copy in onServiceConnected.
     */
    private Playlist playlist;
    /**
     * Result of Playlist.isExpandable for this screen's track arrays. When true, the list is
     * loaded, expanded and saved through Audio603814_PlaylistManager and a refresh action is
     * offered; when false it is built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service and the playlist are both ready;
     * onServiceConnected and refreshAdapter clear it after acting.
     */
    private boolean autoPlayPending;

    /**
     * Preference keys for the stored repeat and shuffle modes.
     */
    private static final String REPEAT_MODE_KEY     = "REPEAT_MODE";

    private static final String PLAYLIST_MODE_KEY      = "PLAYLIST_MODE";
    /**
     * Intent extra read in onCreate on a fresh launch: the index of a track to start playing
     * automatically.
     */
    static final String AUTO_PLAY_TRACK_KEY      = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY   = "fromNotification";

    /**
     * Keys for the saved instance bundle, written in onSaveInstanceState and read back in
     * onCreate; GettingTrackInfo and the scroll offset are written only when there is something to
     * keep.
     */
    private static final String SHOWING_TRACK_INFO_KEY     = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY     = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY       = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY      = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY       = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY        = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY   = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y        = "TrackInfoScrollY";
    private static final String LAST_BAD_7HTML_KEY         = "LastBad7Html";
    private static final String NEED_REFRESH_KEY           = "NeedRefreshAction";
    static final String START_PROGRESS_WHEN_ACTION_READY   = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY            = "StatusText";

    /**
     * Binds the audio service (START action, player type 0) unless it is bound or a bind is
     * pending, binds the cache service, registers the receivers for playback, ringtone and
     * playlist-manager broadcasts, and resets the controls from whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // then drives the first full UI refresh.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound with a plain intent; its connection callback sets
            // cacheBound.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before any new bind completes, so it uses whatever service reference remains;
        // onServiceConnected refreshes again.
        updatePlaybackUi();
    }

    /**
     * Releases what onStart acquired. An expandable playlist is saved first unless the manager is
     * already saving or expanding. Cached title and seek bar views are dropped so the next start
     * looks them up again, and any refresh progress is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio603814_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            // Pairs with the bind in onStart; bindRequested is reset here so the next onStart
            // binds again.
            unbindService(serviceConnection);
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
        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    /**
     * Saves the scroll position and track state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running info lookup and stops the blinker before the base class tears the activity
     * down.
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
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Display rotation read at the end of onCreate; -1 when no display was returned.
     */
    private int rotation = -1;
    /**
     * Sets up views, restores saved state, then chooses where the playlist comes from: if the
     * manager is already loading or expanding, this screen waits for its broadcast; if the track
     * arrays are expandable, a load is requested; otherwise the playlist is built directly from
     * resources and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio603814_activity_title);

        // The control bar is a ViewStub; it is inflated here before the buttons are looked up, so
        // the lookups find the inflated controls.
        ViewStub ctrlstub = (ViewStub) findViewById(R.id.music_controls);
        if (ctrlstub != null) {
            ctrlstub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID, so the inflated controls keep the id set in their own layout.
            ctrlstub.setInflatedId(View.NO_ID);
            final View ctrls = ctrlstub.inflate();
            if (ctrls == null) {
                ctrlstub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip a
        // relayout of itself on each change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the track-info dialog text, error marker, refresh flags and status text; the
        // status text is shown right away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastErrorHtml = savedInstanceState.getString(LAST_BAD_7HTML_KEY);
            gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        final Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity after rotation
        // does not replay the auto-play request. A missing extra gives -1.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }

        autoPlayPending = false;
        // With the manager busy no new load is started; the result arrives as a broadcast. On a
        // fresh start the refresh action follows expandability, and an expansion in progress shows
        // as refresh progress.
        if (Audio603814_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio603814_track_types,
                        R.array.Audio603814_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio603814_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603814_track_types,
                    R.array.Audio603814_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // With a track-info dialog showing or pending, the load passes a max age of 0;
                // otherwise 24 hours (86,400,000 ms).
                final long delay = (showingTrackInfo ||
                        gettingTrackInfo != null) ? 0 : PLAYLIST_STALE_DELAY;
                loadPlaylist(delay);
            } else {
                // A non-expandable list is built here with the stored shuffle and repeat modes and
                // this class as owner; refreshAdapter then shows it and, if a service is already
                // known, runs any pending auto-play.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // launchPlaylistExpand uses the same name, so built and expanded lists carry the
                // same label.
                expander.name = "Audio603814/playlist_11";
                final Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio603814_track_files,
                        R.array.Audio603814_track_titles, R.array.Audio603814_track_descriptions,
                        R.array.Audio603814_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Saves the track-info dialog state and the refresh flags; the scroll offset is read from the
     * live dialog view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfo);
        }
        outState.putString(LAST_BAD_7HTML_KEY, lastErrorHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    private static final long PLAYLIST_STALE_DELAY = 24 * 60 * 60 * 1000L;

    /**
     * When the activity comes back from stopped and its list is expandable, ads are reset and the
     * manager's status decides the next step: EXPANDED starts a fresh expansion, SAVED reloads
     * with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus pmStatus = Audio603814_PlaylistManager.readStatus(this);
            if (pmStatus == PlaylistStatus.EXPANDED) {
                launchPlaylistExpand();
            } else if (pmStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_STALE_DELAY);
            }
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, passing the max
     * age in milliseconds. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * playlistReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent load = new Intent("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.action.LOAD", null,
                this, Audio603814_PlaylistManager.class);
        load.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
                "Audio603814_playlist.json");
        load.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    /**
     * Request code for the system write-settings screen; distinct from the 1, 2 and 3 used for the
     * storage permission request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Only the fully mounted state counts; a read-only mount reports a different state and gives
     * false.
     */
    private static boolean checkExternalStorage() {
        boolean writable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            writable = true;
        }
        return writable;
    }

    /**
     * A missing TelephonyManager is treated as telephony present; only PHONE_TYPE_NONE counts as
     * no phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * From API 23 writing system settings needs a per-app grant checked with
     * Settings.System.canWrite; earlier versions grant it through the manifest, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * False without a bound cache service or for an empty name; otherwise the cache service maps
     * the name to a path and the file's existence decides.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Builds the options menu. The share action is pinned to the bar when enabled and removed
     * otherwise. The refresh item exists only while needRefresh is set; it is kept in
     * refreshMenuItem so expandRefreshAction can show progress, and an expansion requested before
     * the menu existed starts its progress now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; OFF, and any mode the switch does not name, checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        /* Shuffle mode */
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }
        /* Repeat mode */
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int checkId = R.id.repeat_mode_off;
                Playlist.RepeatMode rm = getRepeatMode();
                switch (rm) {
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                }
                item = submenu.findItem(checkId);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices return false so the base class also sees them; repeat choices count as
     * handled only when a playlist exists. Refresh saves the list position, starts an expansion
     * and logs an Audio/Refresh event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                launchPlaylistExpand();
                getEventName();
                getString(R.string.Audio603814_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio603814");
                handled = true;
                break;
            // Share text prefers the service's prepared track: the listening_to text with its
            // title, then its URI for remote items. Without that it describes the playlist's
            // current item, and an empty result falls back to the label text.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, currentIndex));
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Formats an item as "title (album, artist, year)", skipping missing parts, and the brackets
     * when all three are missing; remote items get their URI appended. For example, title "Intro",
     * album "Live" and artist "Band" give "Intro (Live, Band)". An untitled item falls back to its
     * URI. The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                text = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Creates the adapter on first use, with this activity as both listeners, or hands the current
     * playlist to the existing one; then restores the scroll position and runs a pending auto-play
     * when a service is known. Auto-play fires only if the service is stopped, or paused on
     * another playlist; a paused track of this playlist is left alone.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio603814));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist serverList = audioService.getPlaylist();
                boolean isActive = playlist.isSamePlaylist(serverList);
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isActive) {
                    playTrackAt(autoPlayTrack);
                }
                // The launch track is consumed even when it was not played, so it fires at most
                // once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final Playlist serverList = audioService.getPlaylist();
                boolean isActive = playlist.isSamePlaylist(serverList);
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isActive) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending autoPlayPending is already false, so returning skips the
                // reset below.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * With a refresh item the action view is expanded now; without one progressWhenReady is set so
     * onCreateOptionsMenu expands it once the menu exists.
     */
    private void expandRefreshAction() {
        boolean startAnimation = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startAnimation = true;
        }
        progressWhenReady = startAnimation;
    }

    /**
     * Collapses the refresh progress and cancels any progress still waiting for the menu.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Stores the first completely visible row, the playlist's player state and its current track
     * index in this activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible; it is saved as 0.
            if (i == RecyclerView.NO_POSITION) i = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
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
     * Scrolls back to the row saved by saveListState, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listPosition= prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Compared by isNewError against a track URI; saved and restored with instance state.
     */
    volatile String lastErrorHtml;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader pendingDialog;

    /**
     * These are the ids that showDialog, removeDialog and onCreateDialog use in this class.
     */
    public static final int ALERT_DIALOG = 2;
    public static final int PROGRESS_DIALOG = 3;

    /**
     * True while the track-info dialog is meant to be shown; set in onTrackInfoReady, cleared by
     * its OK button or cancel, and saved so the dialog content can be refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Track index from the launch intent to play once ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and read in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is pending. As a Parcelable it is saved with instance state, and a
     * non-null value makes onCreate load an expandable list with max age 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task; cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * True only for a non-null message that differs from lastErrorHtml; a null message or a repeat
     * of the stored one gives false.
     */
    private boolean isNewError(String errorMessage) {
        if ((errorMessage != null) &&
                (!errorMessage.equals(lastErrorHtml))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * progressWhenReady holds refresh progress that should show once the menu exists; needRefresh
     * decides whether the menu offers the refresh action. Both are saved with instance state.
     */
    private boolean progressWhenReady;
    private boolean needRefresh;
    private MenuItem refreshMenuItem;

    /**
     * With the showDialog API this runs once per id until removeDialog, while onPrepareDialog runs
     * on every show. The info dialog inflates its content and clears showingTrackInfo on OK or
     * cancel. The progress dialog's cancel stops a running lookup and removes the dialog, so the
     * next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int type) {
        Dialog dialog = null;
        switch (type) {
            case ALERT_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int which) {
                                        showingTrackInfo = false;
                                    }
                                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        });
                AlertDialog dlg = builder.create();
                if (dlg != null) {
                    dialog = dlg;
                }
                break;
            }
            case PROGRESS_DIALOG: {
                final ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                // No percentage is known while the lookup runs.
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(type);
                break;
            }
        }
        return dialog;
    }

    /**
     * Refills the info dialog on every show; an empty field hides its heading, divider line and
     * text together, and an empty title shows the no-title string.
     */
    @Override
    protected void onPrepareDialog(int type, Dialog dialog) {
        super.onPrepareDialog(type, dialog);
        switch (type) {
            case ALERT_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view;
                    View headingView;
                    view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        view.setText(title);
                    }
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    } else {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (view != null) view.setText(trackInfoArtist);
                        if (view != null) view.setVisibility(View.VISIBLE);
                    }
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    } else {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (view != null) view.setText(trackInfoAlbum);
                        if (view != null) view.setVisibility(View.VISIBLE);
                    }
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    } else {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (view != null) view.setText(trackInfoYear);
                        if (view != null) view.setVisibility(View.VISIBLE);
                    }
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    } else {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (view != null) view.setText(trackInfoShoutcast);
                        if (view != null) view.setVisibility(View.VISIBLE);
                    }
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    } else {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll offset is applied in a posted runnable so it runs
                                // after the dialog has laid out its content; it is restored only
                                // when a description is present.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
            // Each showing of the progress dialog starts the lookup for gettingTrackInfo. With no
            // item an Audio603814TrackInfoFailureToast runnable is posted. A live stream is
            // queried with StreamInfoTask unless its URI equals lastErrorHtml, in which case empty
            // info is reported at once. Assets are opened from the playlist folder and read by
            // AssetInfoTask; other items go to FileInfoTask.
            case PROGRESS_DIALOG: {
                final AudioItem item = gettingTrackInfo;
                if (item == null) {
                    if (handler != null) handler.post(new Audio603814TrackInfoFailureToast(this));
                } else if (item.type.isLiveStream()) {
                    if (isNewError(item.uri)) {
                        gettingTrackInfo = item;
                        StreamInfoTask.ResultListener listener = new Audio603814StreamInfoListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        // The stream URI is the task's single parameter.
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        onTrackInfoReady(item, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    final TrackInfoListener listener = new Audio603814FileTrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String trackFile = item.uri;
                            final String folder = (this.playlist != null) ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // A folder "tracks" and URI "a.mp3" open the asset "tracks/a.mp3";
                                // an empty or null folder leaves the URI as it is.
                                trackFile = folder + "/" + trackFile;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) handler.post(new Audio603814FallbackTrackInfoRunnable(this, item));
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        infoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
                break;
            }
        }
    }

    /**
     * Request codes 1 to 3 are the sound types passed by requestStoragePermissionAndSet; a grant
     * sets the waiting track. The pending values are cleared after every result, including denials
     * and codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPos, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPos, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPos, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }
        pendingRingtoneType = -1;
        pendingTrackPos = -1;
    }

    /**
     * Records the waiting request, then ensures the storage permission. Without it, a rationale
     * dialog is shown first when Android asks for one, and its OK requests the permission;
     * otherwise the request goes out at once. The sound type doubles as the request code, so
     * onRequestPermissionsResult knows what to set. With the permission already granted the sound
     * is set immediately.
     */
    private void requestStoragePermissionAndSet(int type, int trackPos) {
        pendingRingtoneType = type;
        pendingTrackPos = trackPos;

        if (ContextCompat
                .checkSelfPermission(Audio603814.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio603814.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRingtoneType = -1;
                                        pendingTrackPos = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingTrackPos = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackPos = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio603814.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    // pendingTrackPos was just set from trackPos, so the selected row is used.
                    setAsRingtone(pendingTrackPos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingTrackPos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingTrackPos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackPos = -1;
        }
    }

    /**
     * Records the waiting request and explains why the write-settings screen is needed. OK opens
     * the system screen for this app, with onActivityResult continuing afterwards; cancel, back or
     * any other button clears the request.
     */
    private void requestWriteSettingsPermission(int type, int trackPos) {
        pendingRingtoneType = type;
        pendingTrackPos = trackPos;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackPos = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPos = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPos = -1;
                    }
                });
    }

    /**
     * Back from the write-settings screen, the grant is checked again; if given and a request is
     * still waiting, it moves on to the storage step, otherwise the request is dropped. The base
     * class sees every result too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackPos != -1) {
                    requestStoragePermissionAndSet(pendingRingtoneType, pendingTrackPos);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackPos = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Validates and hands off a sound assignment: it needs mounted external storage, a playlist, a
     * valid index, a non-live item, and for ringtones a phone. The item, playlist folder and type
     * go to SetRingtoneService, which reports back with RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(final int trackPosition, final int type) {
        if (checkExternalStorage()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                }
                if (item != null) {
                    // Live streams are refused with a message naming the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps RingtoneManager types to display names for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * One Toast is reused, so quick toggles replace the message on screen rather than queue
     * several.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Receives the two SetRingtoneService broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Listens to the audio service's broadcasts and ignores all of them unless the service holds
     * this playlist. State changes update buttons, blink and title and redraw the list; position
     * broadcasts move the bar; text broadcasts set the title; errors show their message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;
                String s = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    // While preparing, the pause button already shows and the time restarts at
                    // 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A stop clears the title unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything, which also restarts the once-a-second updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Pausing shows play and blinks the frozen time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped and the title shows
                // something other than no_track, the title is blanked instead of showing the new
                // text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                final String text = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for every playlist track with
     * the files on disk and with the service's playback state. doInBackground returns whether any
     * record changed; onPostExecute then redraws the list unless cancelled. It reads all state
     * through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio603814 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to reconcile and false
            // is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean enqueueMissing = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean selected = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = selected ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled for each track so onStop's cancel ends it early.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.isTracked(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);

                                // A record marked downloaded whose file is gone, or with caching
                                // disabled, is unmarked; a record in DOWNLOADED state but not
                                // marked is marked when its file exists and reset to NONE when
                                // not.
                                if (cacheItem.downloaded) {
                                    /* Cached file is missing */
                                    if (!(enabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(cacheKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(cacheKey, true);
                                    } else {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-live tracks start
                                // downloading; a record still PLAYING or STREAMING for a track
                                // that is not the service's current one is set to STOPPED.
                                if (enqueueMissing && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!selected || !isCurrent)) {
                                    activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service; in any other playback state its record is left
                            // unchanged.
                            if (selected && isCurrent) {
                                AudioService audio = activity.audioService;
                                CacheItem.CacheState state;

                                if (audio.isPlaying()) {
                                    state = audio.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else if (audio.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else continue;

                                activity.cacheService.setStatus(cacheKey, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; records already in
                    // agreement are skipped with continue, and every other tracked record counts
                    // as a change.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String cacheKey = item.uri;
                            if (activity.cacheService.isTracked(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(cacheKey);
                                if (cacheItem.downloaded) {
                                    if (enabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(cacheKey, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(cacheKey, true);
                                    } else {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's outcomes. A loaded or expanded playlist replaces the local
     * one, keeps the stored repeat and shuffle modes, is synced to the service and shown.
     * Not-loaded starts an expansion. An expansion error collapses the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when a service exists and either
                // has no playlist or holds the same playlist as the old local one; false without a
                // service or when it holds another playlist.
                boolean playlistUpdated = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode rm = getRepeatMode();
                final Playlist.ShuffleMode sm = getShuffleMode();
                Playlist pl = Audio603814_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    // The service receives the new list before the adapter shows it.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The adopted playlist is written back through the manager.
                    savePlaylist();
                    if (playlistUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, one is built by expansion instead.
                launchPlaylistExpand();
            } else if ("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistUpdated = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode rm = getRepeatMode();
                final Playlist.ShuffleMode sm = getShuffleMode();
                Playlist pl = Audio603814_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // No save here, since launchPlaylistExpand asks the manager to save after
                    // expanding.
                    if (playlistUpdated) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress collapses after every expanded broadcast, even when no playlist came
                // with it.
                collapseRefreshAction();
            } else if ("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status is not a PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /* Hands the loaded playlist to the service, keeping the track that is currently playing */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist actual = audioService.getPlaylist();
            if (actual != null) {
                Playlist.sync();
                // When the service's list does not match the current local playlist, it must at
                // least be the same playlist as the new one, or nothing is handed over. The
                // current index is then carried over: the service's index if it still points at
                // the service's current item in the new list, otherwise that item's position found
                // by item and then by URI; a stored index 3 whose item now sits at 5 gives current
                // index 5.
                if (!actual.matches(playlist)) {
                    if (!actual.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = actual.getCurrentIndex();
                    // The service's stored index is trusted only if it still points, in the new list, at the item
                    // the service reports as current. Otherwise the position is searched for
                    // again. No current item leaves the index at -1, which the validity check
                    // below rejects.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state; without a service playlist
                // the new list is handed over as it is.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The playlist is published through the manager's static current-playlist slot before the SAVE
     * intent is sent, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.action.SAVE", null,
                this, Audio603814_PlaylistManager.class);
        save.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
                "Audio603814_playlist.json");
        Audio603814_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Seeds the manager's current playlist with an expander build that has name, source, modes and
     * owner but no tracks added, passes the resource ids of the track arrays and the file name,
     * asks for a save once expansion ends, and shows refresh progress.
     */
    private void launchPlaylistExpand() {
        Intent expand = new Intent("com.mivorio.dev528355.app507036.Audio603814.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio603814_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio603814/playlist_11";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio603814_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio603814_track_files);
        expand.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio603814_track_titles);
        expand.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio603814_track_descriptions);
        expand.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio603814_track_types);
        expand.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME",
                "Audio603814_playlist.json");
        expand.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        expandRefreshAction();
    }


    /**
     * Called by the track-info callbacks (Audio603814FileTrackInfoListener,
     * Audio603814FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
     * dropped so cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        infoTask = null;
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        gettingTrackInfo = null;
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        removeDialog(ALERT_DIALOG);
    }
}
