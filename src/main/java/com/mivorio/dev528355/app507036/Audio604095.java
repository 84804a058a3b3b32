/*
 * Shows one playlist of audio tracks with playback controls, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built
 * directly from resource arrays or loaded, expanded and saved by Audio604095_PlaylistManager,
 * which is started with intents, hands the list over through its static current-playlist slot, and
 * replies with local broadcasts handled by PlaylistManagerReceiver. Service broadcasts arrive at
 * AudioServiceReceiver and update the seek bar, time labels, title and play/pause buttons, but
 * only while the service is playing this activity's playlist. Shuffle and repeat modes are stored
 * in shared preferences and written to both the local and the service playlist. onCreate builds
 * the views and starts the playlist load, onStart binds both services and registers the receivers,
 * and onStop saves, unbinds and unregisters, so most service-dependent code checks for a null
 * service.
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
import android.text.format.DateUtils;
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
 * The three listener interfaces route the control buttons to onClick, a tapped playlist row to
 * onItemClick, and a long-pressed row to onCreateItemContextMenu, whose entries come back through
 * onContextItemSelected.
 */
public class Audio604095 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean defaultEnabled = true;

    /**
     * -1 means "no color supplied": with primaryColor -1 the controls background keeps its current
     * color, and an accentColor of -1 makes applyThemeColors fall back to the toolbar theme's text
     * color.
     */
    @Override
    protected final void applyColors(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            this.controlsColor = primaryColor;
            // update widgets as required that use the primary color as their background color
            LinearLayout musicControl = findViewById(R.id.music_controls);
            if (musicControl != null) {
                musicControl.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Only read here as the index handed to TrackLabels.getLabel when share text is empty; nothing
     * in this class changes it from -1.
     */
    int stationIndex = -1;

    /**
     * The refresh animation lives on the options menu's refresh item, which does not exist until
     * onCreateOptionsMenu has run; in that case the request is remembered in
     * startProgressWhenReady and replayed from onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean waitForMenu = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            waitForMenu = false;
        }
        // The flag is also written to the saved instance state, so a request made before a
        // rotation still starts the animation once the new menu is built.
        startProgressWhenReady = waitForMenu;
    }

    /**
     * Clearing startProgressWhenReady as well keeps a menu built later from starting an animation
     * that was already cancelled.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the whole playback area from the service's current state; it is called from
     * onStart, after binding, after a playlist load and when the service reports Playing.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on each call because onStop sets the cached field to
        // null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no bound service, or with the service playing some other playlist, the controls
            // show an idle state, and the adapter is redrawn so no row stays marked as playing.
            if (audioService == null || !isCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // tell playlist adapter to update
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // A track that is still preparing has no duration yet, so the bar is enabled but
                // held at zero.
                if (!audioService.isPrepared()) {
                    seekBar.setProgress(0);
                } else {
                    // The maximum is the duration in the same units getCurrentPosition returns, so
                    // positions can be fed to setProgress without conversion; for example 185000
                    // ms gives a bar of 185000 steps.
                    seekBar.setMax(audioService.getDuration());
                    // if playing set the title if one was not set already
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }
                    int pos = audioService.getCurrentPosition();
                    // getCurrentPosition and getDuration return -1 when the value is not known,
                    // and the labels then show "0:00" instead of a formatted -1.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTime(TimeFormatter.format(pos));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progressUpdater chain, which re-posts itself while
                    // the service keeps playing.
                    if (audioService.isPlaying()) {
                        // update seekbar progress
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                // The listener is replaced on each call; it closes over the activity, not over the
                // old seek bar, so replacing it is harmless.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // update the time elapsed text if the user moves the slider
                        if (fromUser) {
                            if (audioService != null) {
                                // When another playlist is playing the label still follows the
                                // drag, but no seek is sent to the service.
                                if (isCurrentPlaylist()) {
                                    // tell service to seek to new time
                                    audioService.seekTo(progress);
                                }
                                String text = TimeFormatter.format(progress);
                                setCurrentTime(text);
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

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The same file name is given to the playlist manager for save, load and expand requests and
     * to createLoadIntent, so all of them read and write one file.
     */
    protected final static String PLAYLIST_FILE = "Audio604095_playlist.json";

    /**
     * The intent carries only the file name; the playlist itself is placed in the manager's static
     * slot first, so that call must come before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev528355.app507036.Audio604095.PlaylistManager.action.SAVE", null, this, Audio604095_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio604095_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The blinker may have left the time label INVISIBLE on its last tick, so stopping it alone is
     * not enough.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts; title "Song", artist "A" and
     * year "2001" with no album give "Song (A, 2001)", and a remote item adds a space and its uri.
     */
    private String buildNowPlayingText(AudioItem item) {
        String msg = "";
        if (item != null) {
            msg = item.title;
            if (msg != null && msg.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    msg += " (";
                    if (hasArtist) {
                        msg += artist;
                        if (hasAlbum) {
                            msg += ", " + album;
                        }
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasAlbum) {
                        msg += album;
                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else if (hasYear) {
                        msg += year;
                    }
                    msg += ")";
                }
                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * maxAgeMillis is passed to the manager as the largest age of a saved file it should accept;
     * onCreate passes 0 when a track info dialog is being restored and one day otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev528355.app507036.Audio604095.PlaylistManager.action.LOAD", null, this, Audio604095_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        loadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Brings the cache service's per-track state in line with the files on disk and with what the
     * audio service is playing, and refreshes the list if anything changed. doInBackground reads
     * activity, so that field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio604095 activity;

        // runs in background thread
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing is synced until both a playlist and a bound cache service exist; changed
            // then stays false and onPostExecute does nothing.
            if (currentPlaylist != null && activity.cacheService != null) {
                // sync playlist items with cache service
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                // iterate over track items checking the download state and updating as required
                if (activity.audioService != null) {
                    // For any other playlist an empty placeholder item is used, so isSameAs does
                    // not pick any row as the current one.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only uris the cache service already tracks have their download state
                            // checked; untracked ones can still get a playback status further
                            // down.
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // cache state update required?
                                if (cacheItem.downloaded) {
                                    // make sure file is still there and cache is enabled...
                                    if (!cacheEnabled || !activity.isFileDownloaded(cacheItem.fileName)) {
                                        // file no longer exists - reset state
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // item marked as downloaded but not flagged as downloaded
                                    if (cacheEnabled && activity.isFileDownloaded(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // get state after possible updating above
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when automatic downloads are
                                // on, and only when cacheable and not a live stream.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    // this item is in queue for download - check requirements for caching
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // queue download
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Only the service's current item in this playlist may keep a
                                    // PLAYING or STREAMING state; any other row still in that
                                    // state is set to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        // not current playlist/item  - stop
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other service state it is
                            // left unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // no audio service
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // cache state update required?
                                if (cacheItem.downloaded) {
                                    // make sure file is still there and cache is enabled...
                                    if (!cacheEnabled || !activity.isFileDownloaded(cacheItem.fileName)) {
                                        // file no longer exists - reset state
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // item marked as downloaded but not flagged as downloaded
                                    if (cacheEnabled && activity.isFileDownloaded(cacheItem.fileName)) {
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
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result tells onPostExecute whether a redraw is needed.
            return changed;
        }

        // runs in UI thread
        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task, as onStop produces, leaves the adapter alone even when its work
            // reported changes.
            if (!isCancelled() && result && activity.recyclerView != null) {
                // update adapter
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Called by the info lookups when they finish; the dialog work is posted to uiHandler, which
     * was created on the main thread, so the dialogs are changed on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clearing the task and item first means cancelling the progress dialog afterwards has
        // nothing left to stop.
        infoTask = null;
        pendingItem = null;
        // dismiss progress dialog and launch track info dialog
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // dismiss progress dialog
                    removeDialog(3);
                    // build track info view
                    String newLine = System.getProperty("line.separator");
                    // Info that is the TrackInfo2.empty() instance, compared by reference, is
                    // treated like null and adds nothing to the title.
                    if (info != null && info != TrackInfo2.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // A stream's song title goes under the item title after a blank line,
                            // e.g. "Radio" plus song "Tune" shows "Radio", an empty line, then
                            // "Tune".
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // build shoutcast info
                    if (info != null && info != TrackInfo2.empty()) {
                        // The statistics block has five lines: online or offline, current and
                        // unique listeners, peak, maximum and bitrate; status 0 counts as offline.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied on this path, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 3 is the progress dialog removed above, dialog 2 the info dialog
                    // filled in by onPrepareDialog.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // shortcut for when updating both adapter playlist and service playlist
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.matches(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // update icon - must do this manually
        updateShuffleIcon(newMode);
        // save
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode's enum name is stored, and loadShuffleMode reads it back with valueOf.
                editor.putString(PLAYLIST_SHUFFLE_MODE_KEY, newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only retints the current drawable with the active color; SEQUENTIAL and any other
     * mode also reset the drawable and use the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // shortcut for when updating both adapter playlist and service playlist
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        // update icon - must do this manually
        updateRepeatIcon(newMode);
        // save
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE_KEY, newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS use the active color with their own drawables; OFF and any other
     * mode show the plain repeat drawable in the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next call sets a new filter, so the icon ends up tinted with
                    // primaryColor.
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Starting colors; applyThemeColors, called from onCreate with -1, replaces both from the
     * theme before the controls are shown.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int controlsColor;

    /**
     * Works out the active color from the accent, or from the toolbar theme's text color when the
     * accent is -1, and the inactive color from the theme's secondary text color; active controls
     * get the first, the shuffle and repeat indicators the second.
     */
    private void applyThemeColors(int accentColor) {
        // use theme colors
        if (accentColor == -1) {
            int tbThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tbThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, tbThemeId));
            }
        } else {
            primaryColor = accentColor;
        }
        // get secondary color to tint inactive indicators
        secondaryColor = primaryColor;
        int tbThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tbThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, tbThemeId), primaryColor);
        }
        ImageView indicator;
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        indicator = findViewById(R.id.prev);
        if (indicator != null) {
            indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = findViewById(R.id.next);
        if (indicator != null) {
            indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start in the inactive color; updateShuffleIcon and updateRepeatIcon
        // later retint whichever mode is on.
        indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        currentTime = findViewById(R.id.time_total);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the blink timer stopped here. The service binding and the
        // receivers are released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        pendingItem = null;
        // Dropping the service reference makes late callbacks and posted runnables find no service
        // and skip their service calls.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Checks run in this order: storage mounted, a playlist present, a valid index, not a live
     * stream, and for RINGTONE a phone radio; each failure shows its own long toast.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            // retrieve the selected item
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // check to make sure this item makes sense to set as ringtone/notification sound/alarm
                    if (!item.type.isLiveStream()) {
                        // starting service with extra data is easier than trying to transfer data back and forth
                        if (hasTelephony() || type != RINGTONE) {
                            // The item, the playlist's folder and the sound type travel as extras
                            // to SetRingtoneService, which does the work; its result actions are
                            // SET_RINGTONE_EVENT and SET_RINGTONE_ERROR.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The total-time view is looked up once and kept; a null lookup is retried on the next call.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Points both the local playlist and the service at the chosen track, then starts the
     * service's play action with the index; nothing happens without a service reference or without
     * an adapter item at that index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            // Turning off auto-resume keeps the switch of playlist from being treated as an error
            // to recover from.
            audioService.setAutoResume(false); // don't need to enter error state when changing playlist
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropping the cached title view makes the next updatePlaybackUi rewrite the title for
            // the new track.
            trackTitleView = null;
            // After a disconnect audioService may still be set while serviceBound is false; the
            // service is then bound again and onServiceConnected refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is kept even when no view is found; it is saved with the instance state and
     * compared with the no_track text by other code.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // sound types passed to the ringtone service
    private final int RINGTONE = 1;
    private final int NOTIFICATION = 2;
    private final int ALARM = 4;

    private String getSoundTypeName(int type) {
        int nameResId;
        switch (type) {
            case RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                // Any type other than the three sound types throws, so callers must pass only
                // those.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * Lower-cases the prefix and adds a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to build the playlist again from the four resource arrays and save it. The
     * static slot is first given an empty playlist carrying the name, source, modes and owner to
     * fill, and the reply arrives as PLAYLIST_EXPANDED or ERROR, both of which stop the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        // expand playlist
        Intent expandIntent = new Intent("com.mivorio.dev528355.app507036.Audio604095.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604095_PlaylistManager.class);
        // build new playlist to hold expanded items
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // This is the same name onCreate uses when it builds the playlist from resources.
        builder.name = "Audio604095/playlist_117";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio604095_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604095_track_files);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604095_track_titles);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604095_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604095_track_types);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index is ignored, so no play request is sent for it.
        if (index < 0) {
            return; // should not happen
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio604095_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604095");
    }

    /**
     * The group id picks the action and the item id carries the row position;
     * onContextItemSelected decodes both. Track info appears only for a real item, the ringtone
     * entry only on devices with telephony.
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
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates the adapter on first use and then only swaps in the new playlist, restores the
     * scroll position, and may start automatic playback.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                        this, // context for adapter
                        this, // context menu listener
                        this, // item click listener
                        playlist, // playlist
                        R.layout.audio_list_row_audio604095); // item layout res. id
                recyclerView.setAdapter(playlistAdapter);
            } else {
                // swap data into adapter
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                // if a specific track was specified, play it
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                // The play-first request is cleared whether or not it played.
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Keys in the player preferences file for the shuffle and repeat mode names.
     */
    private final static String PLAYLIST_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private final static String PLAYLIST_REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Mode settings live in a named preferences file, apart from the activity's own getPreferences
     * file used for the list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode falls back to OFF when nothing is stored, so the playlist and service
     * fallbacks are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // check prefs to see if user changed modes
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                mode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // check prefs to see if user changed modes
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                mode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PLAYLIST_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        // The shuffle mode defaults to SEQUENTIAL and has the same valueOf rule as the repeat
        // mode.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the saved first-visible row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_POSITION_ID, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; NO_POSITION, as on an empty list or when no row fits
     * fully on screen, is stored as 0. The playlist's player state name and current index are
     * saved with it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // save list index
                    editor.putInt(LIST_POSITION_ID, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_ID, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_ID, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Cached control views, found lazily by the methods that use them.
     */
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView;
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    /**
     * cacheBound and serviceBound tell onStop which connections to release; bindRequested stops
     * onStart from binding the audio service again while a bind is still pending.
     */
    private boolean cacheBound;
    private boolean bindRequested = false;

    /**
     * True only when a service is bound, a playlist is loaded, and the service's playlist is the
     * same playlist.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean blinkVisible = false;
    // toggles the current time view while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Actions the ringtone service broadcasts; SetRingtoneReceiver is registered for both.
     */
    private final static String SET_RINGTONE_EVENT = "com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET";
    private final static String SET_RINGTONE_ERROR = "com.mivorio.dev528355.app507036.SetRingtoneService.ERROR";
    /**
     * Feature switches, set true here; the context menu, onContextItemSelected and the options
     * menu check them before offering each action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareActionEnabled = true;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Built when the activity is constructed on the main thread, so runnables posted to it run on
     * the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; PHONE_TYPE_NONE, as on a device with no
     * phone radio, does not.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // handles completion of setting ringtone/notification sound/alarm
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Preference keys written by saveListPosition.
     */
    private final static String PLAYER_STATE_ID = "playerState";
    private final static String CURRENT_TRACK_ID = "currentTrack";
    private AudioService audioService;
    private Toast toast = null;
    private boolean serviceBound = false;

    /**
     * Applies the audio service's broadcasts to the controls; every action is ignored while the
     * service is playing some other playlist, so another screen's playback never changes this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // act on this intent only if it is for the current playlist
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name, so the
                // service must always send it.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    case Playing:
                        // A full refresh also restarts the progress updater, which stops posting
                        // itself while the service is not playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // make time blink
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // reset SeekBar
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // if status text hasn't been changed, clear it
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button is shown as soon as preparing starts, before audio is
                        // heard.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // let adapter know in case it is visible so it can update itself
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                // update seekbar
                if (seekBar != null) {
                    // The position arrives in the same units as the bar's maximum; a missing extra
                    // moves the bar to 0.
                    int newPosition = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // update status text
                String msg = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track text; while the service is stopped and a
                // status other than no_track is showing, the title is cleared instead of taking
                // the new text.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // user has already set status text - don't change it until the player is started again
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                }
                setTrackTitle(msg);
            } else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (msg != null) {
                    // A null error message leaves the current title as it is.
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SET_RINGTONE_EVENT.equals(action)) {

            } else if (SET_RINGTONE_ERROR.equals(action)) {

            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the local one
     * and is handed to the service, a failed load starts an expansion, and an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio604095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // load playlist into adapter
                boolean playNow;
                // Worked out before the local playlist is replaced, so it compares the service's
                // list with the old local one; a service with no playlist counts as a match.
                if (audioService != null) {
                    Playlist playingList = audioService.getPlaylist();
                    playNow = playingList == null || playingList.isSamePlaylist(playlist);
                } else {
                    playNow = false;
                }
                // The modes are read before the swap and written onto the loaded list, so the
                // stored preferences win over what the file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // retrieve the loaded playlist from static
                Playlist loadedPlaylist = Audio604095_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // update service playlist
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // save playlist
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // setup playback ui
                    updatePlaybackUi();
                    // make time blink
                    if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev528355.app507036.Audio604095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist was not loaded - start expanding
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app507036.Audio604095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playNow;
                if (audioService != null) {
                    Playlist playingList = audioService.getPlaylist();
                    playNow = playingList == null || playingList.isSamePlaylist(playlist);
                } else {
                    playNow = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // retrieve the loaded playlist from static
                Playlist loadedPlaylist = Audio604095_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev528355.app507036.Audio604095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev528355.app507036.Audio604095.PlaylistManager.broadcast.ERROR".equals(action)) {
                // retrieve the status
                String statusString = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING needs action, because it ends the running refresh.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Equal to the track info dialog's id 2, so onPrepareDialog uses it to recognise that dialog.
     */
    private final static int SHOW_TEXT_DETAILS = 2;
    private final static String LIST_POSITION_ID = "listIndex";
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the menu is built, and kept null when the refresh action is removed from the
     * menu.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and kept
     * across rotations through the saved state.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist is loaded and expanded through the playlist manager.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set when the instance is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retaining;
    /**
     * Posts itself every 1000 ms while the service is playing and stops by not posting again once
     * it is not; updatePlaybackUi starts the chain.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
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
                        // update seekbar progress
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Receives the audio service through ServiceBinder's reference and reconciles playlists: an
     * empty service gets the local list, and a service holding the same playlist lends its own
     * instance, so activity, adapter and service then share one object and its current index.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // update player ui
            updatePlaybackUi();
            // make time blink
            if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // reset service playlist if required
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // set service playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;// swap for exact same playlist
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    // swap data into adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Unlike refreshList, this starts the requested track without checking the service
                // state; both requests are cleared so a rotation does not start playback again.
                if (autoPlayTrack >= 0) {
                    // start playback of the specified track
                    playTrack(autoPlayTrack);
                    // reset so we don't continue to play every time user rotates device
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, and
            // playTrack binds again when it sees the flag false.
            serviceBound = false;
        }
    };
    boolean showingTrackInfo;
    /**
     * Volatile so a value written on another thread is seen by isNewHtml on the UI thread; a uri
     * equal to it skips the stream metadata lookup.
     */
    volatile String lastBadHtml;
    private Playlist playlist;
    private AudioCacheService cacheService;
    private TrackInfoLoader pendingTask;
    /**
     * selectFile picks the shared cache data file before this activity's own file is merged into
     * it, so the merge lands in the shared file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Audio604095_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending task is dropped on disconnect because it depends on the cache service.
            pendingTask = null;
        }
    };
    /**
     * Index of the track the launching intent asked to play, or -1 for none; read only on a fresh
     * start, not after a rotation.
     */
    private int autoPlayTrack = -1;
    private CacheSyncTask cacheTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Dialog text filled by showTrackInfo and the info listeners, read by onPrepareDialog and kept
     * across rotations through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Non-null while a lookup is pending; it is saved with the state, and onCreate then loads the
     * playlist with zero age.
     */
    AudioItem pendingItem;// set when retrieving track info
    TrackInfoTask infoTask;

    /**
     * Both buttons share one listener, which must tell them apart by the which argument;
     * cancelling with back calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cl) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(cl).create().show();
    }

    /**
     * These codes serve as the requestPermissions request code and also select the sound type once
     * permission is granted.
     */
    protected final static int PERMISSION_REQUEST_RINGTONE = 1;
    protected final static int PERMISSION_REQUEST_NOTIFICATION = 2;
    protected final static int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    protected final static int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * The sound type and track waiting for a permission; -1 means none, and every deny, cancel or
     * finish resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Stores the pending request, then asks the user before opening the system screen where this
     * package can be allowed to write settings; the answer comes back through onActivityResult.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                        startActivityForResult(settingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused, so quick mode changes replace the visible text instead of queuing
     * several toasts.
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

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while this playlist is the one playing; exactly one of the
        // two buttons is visible after each call.
        boolean showPause = playing && isCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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
     * Unlike updatePlaybackUi this keeps the bar's maximum and enabled state and only moves it
     * back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // hands the newly loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Callers pass the object they just stored in playlist, so this compares the
                // service list with the new one; a service on a different playlist returns early
                // and keeps its list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when, in the new list, it points at the item
                    // the service is playing. Otherwise the item is looked up in the new list,
                    // first as an object and then by uri. For example, if the service reports
                    // index 3 but its current item now sits at 5 in the reloaded list, indexOf
                    // yields 5. A null current item gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new list copies the service's playback state, so the adapter shows the same
                // state the service has.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no list or the checks passed; the retry counter is
            // reset with the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private boolean isFileDownloaded(String fileName) {
        // False without a bound cache service or a file name; otherwise the file must exist at the
        // path the cache service gives for it.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Shared by all instances; checkAccess asks it with the key "none".
     */
    private static MivorioActivity.AccessPolicy adPolicy = new MivorioActivity.AccessPolicy();

    @Override
    public final String[] getActivityClasses() {
        // Other screens' class names come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void refreshAds() {
        // After the base refresh the banner is loaded again into the content ad layout.
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604095_activity_title);
    }

    @Override
    protected final boolean checkAccess() {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                // The system screen returns no grant result, so permission is checked again; a
                // still-missing permission drops the pending request.
                if (canWriteSettings()) {
                    // set the pending sound type
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // Every result, including this one, is passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes at the playlist's current index, or index 0 without a playlist.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventName();
                getString(R.string.Audio604095_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604095");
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
            // Previous and next go to the service only when it plays this playlist; otherwise they
            // move just the local current index and redraw the list without starting playback.
            if (isCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles: SEQUENTIAL turns shuffle on, any other mode turns it
            // off.
            boolean shuffle = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
            // send toast notification to user
            if (shuffle) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, getString(R.string.repeating_all_songs));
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
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids hold the row position, so -1 marks an entry not built by
        // onCreateItemContextMenu and it goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: {
                // track info
                if (playlist != null) {
                    AudioItem itemToView = playlist.getItem(trackIndex);
                    if (itemToView != null) {
                        pendingItem = itemToView;
                        // launch track info dialog
                        showDialog(3);
                    }
                }
                break;
            }
            // Groups 1 to 3 need the write-settings grant first; setSoundWithPermission then
            // checks the storage permission before setting the sound.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_ALARM, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM, trackIndex);
                    }
                }
                break;
            // Shares the item's text as plain text; an empty text falls back to the label from
            // TrackLabels.
            case 4: {
                if (contextShareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            String extra = buildNowPlayingText(item2);
                            if (extra.length() == 0) {
                                extra = getString(R.string.listening_to, TrackLabels.getLabel(this, stationIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, extra);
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
            }
            // Downloads the track and plays it when done: the play intent carries the index,
            // playlist id, manager prefix, title and a pending load intent so the service can
            // reload this playlist. Distinct request codes from IdGenerator keep the two
            // PendingIntents from matching each other or earlier ones.
            case 11: {
                // cache the track and play it once it is downloaded
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String name = cacheItem.title;
                        // build play intent
                        Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio604095_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", name);
                        }
                        Intent loadPlaylistIntent = Audio604095_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent autoplayPi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayPi != null) {
                            // start download - autoplay if cache service is connected
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri, false, true, autoplayPi);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", autoplayPi);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio604095_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604095");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download without autoplay, for cacheable, non-live items only.
            case 12: {
                // queue download
                if (playlist != null) {
                    AudioItem queueItem = playlist.getItem(trackIndex);
                    if (queueItem != null && queueItem.isCacheable() && !queueItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(queueItem.uri);
                        } else {
                            Intent startIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", queueItem.uri);
                            startIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem stopItem = playlist.getItem(trackIndex);
                    if (stopItem != null) {
                        cacheService.cancelDownload(stopItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio604095_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604095");
                break;
            // Pause and stop reach the service only when the row is the current track of the
            // playlist the service is playing.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18: {
                // reset progress
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        // update adapter
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes the cached copy, calling the bound cache service or starting it with a
            // DELETE intent.
            case 19: {
                // remove the track from the cache
                if (playlist != null) {
                    AudioItem uncacheItem = playlist.getItem(trackIndex);
                    if (uncacheItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheEntry(uncacheItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", uncacheItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the request before asking for storage permission, so onRequestPermissionsResult knows
     * the track; with permission granted it maps request codes 1, 2 and 3 to sound types 1, 2 and
     * 4 and clears the request.
     */
    private void setSoundWithPermission(int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises a rationale, the user confirms first; the request then
            // uses the code stored in pendingPermissionRequest.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio604095.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }
        switch (requestType) {
            case PERMISSION_REQUEST_RINGTONE:
                setRingtone(trackIndex, RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setRingtone(trackIndex, NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setRingtone(trackIndex, ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio604095_activity_title);

        // The controls stub is inflated before the button lookups below, so views from the
        // inflated layout can be found; setInflatedId with NO_ID keeps the layout's own root id.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // attach button listeners
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The recycler view must exist in the layout; it is used without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needTrackInfoData = false;
        // The keys, including "LastBad7Html", must match those written in onSaveInstanceState
        // exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needTrackInfoData = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not repeat the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // If the manager is idle, an expandable playlist is loaded through it and any other
        // playlist is built from the resource arrays and shown at once; if it is busy, its reply
        // arrives through the receiver registered in onStart.
        if (!Audio604095_PlaylistManager.isLoadingOrExpanding(this)) {
            // not loading - check to see if playlist should be loaded from playlist manager or from resource strings
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604095_track_types, R.array.Audio604095_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // use zero age for information dialogs
                if (showingTrackInfo || needTrackInfoData) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            } else {
                // build playlist from resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio604095/playlist_117";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio604095_track_files, R.array.Audio604095_track_titles, R.array.Audio604095_track_descriptions, R.array.Audio604095_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // loading - on first run make sure this playlist is flagged as expandable
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio604095_track_types, R.array.Audio604095_track_files);
                // On a fresh start during a running load the refresh item is kept only for
                // expandable playlists.
                refreshNeeded = playlistExpandable;
            }
            if (Audio604095_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // initialize banner view
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display's rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    private int lastRotation = -1;

    /**
     * False for a null uri or for the uri whose stream lookup last failed; showTrackInfo and
     * onPrepareDialog call it.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Dialog 2 inflates the info view and keeps it in trackInfoView for onPrepareDialog; closing
     * it either way clears showingTrackInfo. Dialog 3 is the progress dialog whose cancel stops
     * the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // Removing dialog 3 discards it, so the next lookup builds a fresh
                            // progress dialog.
                            removeDialog(3);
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
        // save the item so we can toggle its progress state
        if (refreshNeeded) {
            // The refresh item is stored so the animation can run on it, and a start deferred by
            // startRefreshAnimation is replayed here.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The menu is finished by the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio604095_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604095");
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
                // The shuffle entries return false, so the base class also receives them after the
                // mode is set.
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
                result = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.share: {
                String extra = "";
                // Share text prefers the service's now-playing text, skipping the no_track text,
                // plus the uri of a remote item; without a prepared service it is built from the
                // playlist's current item.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        extra = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (extra.length() > 0) {
                            extra += " ";
                        }
                        extra += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    extra = buildNowPlayingText(currentItem);
                }
                if (extra.length() == 0) {
                    extra = getString(R.string.listening_to, TrackLabels.getLabel(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, extra);
                startActivity(shareIntent);
                result = true;
                break;
            }
            default:
                break;
        }
        if (result) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on each pause so restoreListPosition can scroll back after a
        // reload.
        saveListPosition();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section of the info dialog is shown only when its text is non-empty, and
        // then its heading, divider and text are made visible together.
        if (id == SHOW_TEXT_DETAILS) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title = "";
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                textView.setText(title);
            }
            View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineTextView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingTextView != null) {
                    artistHeadingTextView.setVisibility(View.VISIBLE);
                }
                if (artistLineTextView != null) {
                    artistLineTextView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingTextView != null) {
                    artistHeadingTextView.setVisibility(View.GONE);
                }
                if (artistLineTextView != null) {
                    artistLineTextView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineTextView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingTextView != null) {
                    albumHeadingTextView.setVisibility(View.VISIBLE);
                }
                if (albumLineTextView != null) {
                    albumLineTextView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingTextView != null) {
                    albumHeadingTextView.setVisibility(View.GONE);
                }
                if (albumLineTextView != null) {
                    albumLineTextView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineTextView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingTextView != null) {
                    yearHeadingTextView.setVisibility(View.VISIBLE);
                }
                if (yearLineTextView != null) {
                    yearLineTextView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingTextView != null) {
                    yearHeadingTextView.setVisibility(View.GONE);
                }
                if (yearLineTextView != null) {
                    yearLineTextView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineTextView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingTextView != null) {
                    shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineTextView != null) {
                    shoutcastLineTextView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingTextView != null) {
                    shoutcastHeadingTextView.setVisibility(View.GONE);
                }
                if (shoutcastLineTextView != null) {
                    shoutcastLineTextView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineTextView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingTextView != null) {
                    descriptionHeadingTextView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineTextView != null) {
                    descriptionLineTextView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out;
                        // before that the view has nothing to scroll to.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingTextView != null) {
                    descriptionHeadingTextView.setVisibility(View.GONE);
                }
                if (descriptionLineTextView != null) {
                    descriptionLineTextView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // start task according to item's type
            AudioItem itemToView = pendingItem;
            if (itemToView != null) {
                // Live streams use StreamInfoTask unless their uri last failed, in which case the
                // dialog opens with empty info; assets use AssetInfoTask, and other items
                // FileInfoTask.
                if (itemToView.type.isLiveStream()) {
                    // read stream metadata only if the uri did not return bad html before
                    if (isNewHtml(itemToView.uri)) {
                        pendingItem = itemToView;
                        final AudioItem item = itemToView;
                        StreamInfoTask.ResultListener receiver = new Audio604095StreamInfoListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(receiver);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{itemToView.uri});
                    } else {
                        showTrackInfo(itemToView, TrackInfo2.empty());
                    }

                } else {
                    pendingItem = itemToView;
                    final AudioItem item1 = itemToView;
                    TrackInfoListener receiver = new Audio604095FileTrackInfoListener(this, item1);
                    if (itemToView.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(receiver);
                        infoTask = assetTask;
                        // use asset manager to get details - include the subfolder if there is one
                        try {
                            String assetPath = itemToView.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist's folder is put in front of asset paths, e.g. folder
                            // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending lookup is cleared and a
                            // fallback runnable is posted in its place.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio604095FallbackTrackInfoRunnable(this, item1));
                            }
                        }
                    } else {
                        FileInfoTask metadataTask = new FileInfoTask(receiver);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{itemToView.uri});
                    }
                }

            } else {
                // Dialog 3 without a pending item, such as after cancelling, posts a failure toast
                // instead of a lookup.
                if (uiHandler != null) {
                    uiHandler.post(new Audio604095TrackInfoFailureToast(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the menu entry for the current shuffle and repeat modes each time the menu opens,
        // since the buttons can change them meanwhile.
        MenuItem shuffle_item = menu.findItem(R.id.shuffle_mode);
        if (shuffle_item != null) {
            SubMenu subMenu = shuffle_item.getSubMenu();
            if (subMenu != null) {
                MenuItem active_item;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                active_item = subMenu.findItem(id);
                if (active_item != null) {
                    active_item.setChecked(true);
                }
            }
        }
        MenuItem repeat_item = menu.findItem(R.id.repeat_mode);
        if (repeat_item != null) {
            SubMenu subMenu = repeat_item.getSubMenu();
            if (subMenu != null) {
                MenuItem active_item;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                active_item = subMenu.findItem(id);
                if (active_item != null) {
                    active_item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every result, including codes handled by the base
        // class.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // request fresh playlist
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio604095_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained for a configuration change.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while the info dialog is showing; otherwise the
        // value from the last read is still written.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound with its START action; bindRequested blocks a second bind
        // until onStop clears it.
        if (!serviceBound && !bindRequested) {
            // bind the audio service
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // add status listeners
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SET_RINGTONE_EVENT);
            filter.addAction(SET_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio604095.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604095.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio604095.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // set button highlights and enabled/disabled state
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable && !Audio604095_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel any running tasks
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
        // remove status listeners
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
        // Cached views are dropped so later lookups find the current views.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called by the track-info callbacks (Audio604095FileTrackInfoListener,
     * Audio604095FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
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
        removeDialog(2);
    }
}
