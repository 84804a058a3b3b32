/*
 * Shows one audio playlist as a list and controls playback through a bound audio service, while a
 * second bound cache service tracks downloaded copies of tracks. onStart binds both services and
 * registers local broadcast receivers. State, position and now-playing updates then flow back
 * through those receivers into the seek bar, buttons, title and list. The playlist field is shared
 * by the activity, its list adapter and, when they are the same list, the service, so changes are
 * mirrored to each. Shuffle and repeat modes persist in preferences, and onStop saves, unbinds and
 * unregisters what onStart set up.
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
 * The activity is its own button click listener and its own playlist adapter callback target, so
 * refreshPlaylistView passes this to the adapter for both roles. Every playback command is an
 * intent sent to the bound service, built from that service's own action strings and class.
 */
public class Audio603946 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Category and event names handed to Analytics.logEvent whenever a track is started from a
     * button, the list or a context menu, and when the playlist is refreshed.
     */
    private static final String EVENT_CATEGORY = "Audio";
    private static final String PLAY_EVENT = "Play";
    private static final String REFRESH_EVENT = "Refresh";
    /**
     * One file name is used for loading, saving and saving after expansion, so a list written by
     * any of those paths is the one the next load reads back.
     */
    private static final String PLAYLIST_FILE = "Audio603946_playlist.json";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open track info
     * dialog, a running lookup, the title text and the refresh menu state survive recreation of
     * the activity.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PPLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * Private preferences file used by getPrefs for the shuffle and repeat modes. It is separate
     * from getPreferences, which holds the list scroll position and is keyed by the activity
     * class.
     */
    private static final String ACTIVITY_PREFERENCES_NAME = "com.mivorio.dev528355.app507036.AudioActivity";
    /**
     * Intent extra keys shared with the audio, cache and playlist manager services; the receiving
     * side reads the same strings, so the two must stay equal.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev528355.app507036.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev528355.app507036.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev528355.app507036.extra.FROM_URI";
    private static final String EXTRA_FILENAME = "com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME";

    /**
     * Ringtone kinds passed to SetRingtoneService and mapped to display names by
     * getRingtoneTypeName, which throws for any other value.
     */
    private static final int RINGTONE_TYPE_PHONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Request codes used both as the permission request code and as pendingRequestCode.
     * onRequestPermissionsResult and requestStoragePermission turn 1, 2 and 3 into ringtone types
     * 1, 2 and 4.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    private static boolean initialFlag = true;
    /**
     * Static, so every instance of this screen shares one policy object; checkAccess asks it for
     * the key "none".
     */
    private static MivorioActivity.AccessPolicy adPolicy = new MivorioActivity.AccessPolicy();
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it, and it
     * differs from the permission codes 1 to 3 so the two result paths cannot be mixed up.
     */
    private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Cancelled and dropped in onStop when set, so a reconciliation pass does not outlive the
     * visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Dispatches on the clicked view's id. Play, pause and stop do nothing without a bound
     * service. Prev and next go to the service only when it plays this same list and otherwise
     * just move the local list's cursor and redraw it.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // The service is given this playlist before the play intent, so the track index in the
            // intent refers to this list; the index is the list's current one, or 0 when there is
            // no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                // The intent names the service's own play action and class, so it reaches the
                // running service through startService rather than through the binder.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(playIntent);
                getEventName();
                getString(R.string.Audio603946_activity_title);
                Analytics.logEvent(EVENT_CATEGORY, PLAY_EVENT, "Audio603946");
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
            // When the service plays this list it owns the cursor, so the request goes to it;
            // moving the local cursor instead would leave the service and the screen out of step.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Without a matching service the local cursor moves and the adapter redraws so the
                // highlighted current row follows it.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // MANUAL marks the move as user requested, as opposed to an automatic advance at
                // the end of a track.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as shuffle, so one tap always toggles between
            // the two modes.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap steps the repeat mode through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
            // toasting the new mode each time.
            switch (getRepeatMode()) {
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

    /**
     * Set before each bindService and cleared in onStop after unbinding, so onStart does not issue
     * a second bind while the first connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Cached button lookups, filled lazily in onCreate and updatePlayPauseButtons so repeated
     * state updates avoid findViewById.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A value of -1 means no color was given: background -1 leaves controlsColor and the controls
     * layout as they are, and foreground -1 lets applyThemeColors derive the accent from the
     * theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Colors the playback controls: play, pause, prev, next and both time labels get the accent,
     * while shuffle and repeat get a secondary color muted from the toolbar theme color when that
     * theme resolves, otherwise equal to the accent.
     */
    private void applyThemeColors(int accentColor) {
        // With -1 and no resolvable toolbar theme attribute, the accent field keeps whatever value
        // it already had.
        if (accentColor == -1) {
            int paletteAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (paletteAttr != 0) {
                accentColor = ThemeUtils.contrastColor(ThemeUtils.themeColor(this, paletteAttr));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        // The secondary color starts equal to the accent so it still has a value when no toolbar
        // theme attribute resolves.
        this.secondaryColor = this.accentColor;
        int paletteAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (paletteAttr != 0) {
            this.secondaryColor = ThemeUtils.getMutedColor(ThemeUtils.themeColor(this, paletteAttr), this.accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    /**
     * One toast is reused so rapid mode taps replace the shown text instead of queueing a line of
     * toasts.
     */
    private Toast statusToast = null;

    /**
     * Null or empty messages are ignored; the toast is created lazily on first use with short
     * duration.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Starting colors, kept until applyThemeColors assigns theme-derived or given ones.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Ids for the managed dialogs; showDialog, onCreateDialog, onPrepareDialog and removeDialog
     * all use them, so each must stay distinct from ids the base class handles.
     */
    protected static final int TRACK_INFO_DIALOG_ID = 2;
    protected static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Switches that decide which context menu entries and whether the share action appear;
     * onContextItemSelected checks the same switches before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared in onCreate; when true, onServiceConnected or refreshPlaylistView plays track 0 once
     * both a playlist and the service exist.
     */
    private boolean autoPlayPending;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True only when the service is bound, a local list exists and the service's list is the same
     * one by isSamePlaylist; most playback UI updates and the service receiver check this first.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when no track description
     * can be made.
     */
    int shareIndex = -1;

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Access is decided by the shared static policy with the fixed key "none".
     */
    @Override
    protected final boolean checkAccess() {
        return adPolicy.isAllowed(this, "none");
    }

    /**
     * The base refresh runs first, then ads are reloaded into contentAdLayout.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Content of the track info dialog. onPrepareDialog shows these fields, fillTrackInfo sets
     * them, and onSaveInstanceState stores them so a recreated activity can show the same dialog
     * again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The running metadata lookup, kept so cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml: a live stream whose address equals this value skips the metadata
     * fetch and shows only the item's own details.
     */
    volatile String lastBadHtml;
    /**
     * Remember which ringtone action and track wait on a permission dialog, since the result
     * arrives in a later callback. A value of -1 means nothing pending, and each path resets both
     * when it ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Three paths: if storage permission is already granted, the ringtone is set at once; if the
     * system says to explain first, a confirm dialog precedes the request; otherwise the request
     * goes out directly. The last two finish in onRequestPermissionsResult using
     * pendingTrackIndex.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Stored before any dialog so the dialog listener and onRequestPermissionsResult can find
        // the action and track later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which equals
                                        // requestCode here, so the result callback can tell which
                                        // ringtone kind was requested.
                                        ActivityCompat.requestPermissions(Audio603946.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Returns without acting; the ringtone is set only once the permission result
                // arrives.
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Maps request codes to ringtone types: 1 becomes phone (1), 2 notification (2) and 3
        // alarm (4). Any other code does nothing.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                setRingtoneFromTrack(trackIndex, RINGTONE_TYPE_PHONE);
                break;
            case REQUEST_NOTIFICATION:
                setRingtoneFromTrack(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setRingtoneFromTrack(trackIndex, RINGTONE_TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared because the action finished synchronously and nothing waits on a result.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then opens the system screen where the user grants this app the right to
     * change system settings. The outcome arrives in onActivityResult, which continues with
     * requestStoragePermission when the right now holds.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                                startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by back or by touching outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Managed dialogs are built once per id and then reused until removeDialog; their content is
     * filled in onPrepareDialog on every show, which is why updateTrackLabels removes the info
     * dialog to force a fresh build.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Inflated without a parent because the alert dialog hosts it; kept in a field so
                // onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
                dlg = dlgBuilder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so onSaveInstanceState stops
                                // recording the dialog as open and onPrepareDialog stops filling
                                // it.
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
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progress = new ProgressDialog(this);
                dlg = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, forgets the item and removes
                // the dialog so the next request builds a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * For the info dialog it shows each section from the stored fields, hiding the heading,
     * divider line and text of any section whose value is null or empty. For the progress dialog
     * it starts the lookup task that suits trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Only fills the view when showingTrackInfo is set, either by showTrackInfo's posted
            // runnable or by restored instance state.
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null) {
                    // An empty or missing title falls back to the no-title string instead of
                    // leaving the row blank.
                    trackTitle.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(TextView.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(TextView.GONE);
                    }
                }
                View headlineHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View headlineLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView headline = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headlineHeading != null) {
                        headlineHeading.setVisibility(View.VISIBLE);
                    }
                    if (headlineLine != null) {
                        headlineLine.setVisibility(View.VISIBLE);
                    }
                    if (headline != null) {
                        headline.setText(trackInfoShoutcast);
                        headline.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (headlineHeading != null) {
                        headlineHeading.setVisibility(View.GONE);
                    }
                    if (headlineLine != null) {
                        headlineLine.setVisibility(View.GONE);
                    }
                    if (headline != null) {
                        headline.setVisibility(TextView.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(TextView.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Scrolling is posted so it runs after layout, when the new
                            // description's height is known; it restores the saved offset, which
                            // is 0 for a freshly filled dialog.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(TextView.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // The item was set by the context menu's track info entry or restored from saved state
            // before showDialog led here.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams: fetch the stream metadata unless this address failed before
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask.ResultListener listener = new Audio603946TrackDownloadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream address known to fail shows only the item's own details;
                    // TrackInfo2.empty() makes fillTrackInfo skip the metadata block.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoListener listener = new Audio603946TrackInfoLoadListener(this, item);
                // Assets are read from the package's asset folder: the path is folder plus "/"
                // plus uri when the list has a non-empty folder, else the uri alone. For example,
                // folder "music" and uri "a.mp3" give "music/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio603946ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Any other item is looked up as a file by its uri.
                FileInfoTask task = new FileInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, an error task is posted instead of starting any lookup.
            if (handler != null) {
                handler.post(new Audio603946TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Each entry's item id is the track position and its group id names the action, which
     * onContextItemSelected decodes. Invalid positions get no menu entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the position holds an item; otherwise the header
                // falls back to a generic title.
                menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The phone ringtone entry is offered only on devices with telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Menu group ids, each naming one action in onContextItemSelected; they must stay distinct
     * from one another.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    public static final int TRACK_INFO_GROUP = 6;

    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int PLAY_CONTEXT_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int RESET_POSITION_GROUP = 18;
    private static final int DELETE_GROUP = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the playlist position set in onCreateItemContextMenu, and the group id picks
        // the action. An id of -1 goes straight to super.
        int index = item.getItemId();
        // An item id of -1 carries no track position, so it is left to the base class.
        if (index != -1) {
            int groupId = item.getGroupId();
            // Storing the item and showing the progress dialog is all that happens here;
            // onPrepareDialog starts the actual lookup.
            if (groupId == TRACK_INFO_GROUP) {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        trackInfoItem = track;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                return true;
            }
            switch (groupId) {
                case RINGTONE_GROUP:
                    // The three ringtone kinds chain the same steps: the write-settings right,
                    // then storage permission, then setRingtoneFromTrack. For example, choosing
                    // ringtone on track 3 without the write-settings right runs
                    // requestWriteSettings(1, 3), then after the settings screen
                    // requestStoragePermission(1, 3), then setRingtoneFromTrack(3, 1).
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                case NOTIFICATION_GROUP:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;
                case ALARM_GROUP:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_ALARM, index);
                        } else {
                            requestWriteSettings(REQUEST_ALARM, index);
                        }
                    }
                    break;
                case SHARE_GROUP:
                    Intent shareIntent = null;
                    if (shareContextEnabled) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String share = buildTrackText(track);
                                if (share.length() == 0) {
                                    share = getString(R.string.listening_to, TrackLabels.getLabel(this, shareIndex));
                                }
                                // The share is a plain-text send intent, so the system lets the
                                // user pick any app that accepts text.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, share);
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
                // Download-and-play builds a PendingIntent that starts the audio service on this
                // track, and the cache service is given it to fire once the download is under way.
                // Only cacheable tracks that are not live streams qualify.
                case DOWNLOAD_AND_PLAY_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent from matching an
                            // earlier one; with flags 0 the system would otherwise return the
                            // older intent with its old extras, since extras do not count toward
                            // the match.
                            int requestId = IdGenerator.next();
                            Playlist playlistInfo = playlist;
                            String trackTitle = track.title;
                            Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (playlistInfo != null) {
                                playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", playlistInfo.id);
                            }
                            playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio603946_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", trackTitle);
                            }
                            // The load intent is wrapped as its own PendingIntent, with its own
                            // fresh request code, and travels inside the play intent.
                            Intent loadIntent = Audio603946_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                // A bound cache service is called directly; otherwise the same
                                // request goes through startService with the uri, the autoplay
                                // flag and the PendingIntent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri, false, true, autoplayIntent);
                                } else {
                                    // Download the stream and start playing once it is downloading
                                    Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(EXTRA_FROM_URI, track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getString(R.string.Audio603946_activity_title);
                                Analytics.logEvent(EVENT_CATEGORY, PLAY_EVENT, "Audio603946");
                            }
                        }
                    }
                    break;
                case DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        // A plain download: the same qualifying rule as above, but with autoplay
                        // off and no play intent.
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, track.uri);
                                downloadIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.startDownload(track.uri);
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_GROUP:
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Both play groups do the same thing as tapping the row.
                case PLAY_GROUP:
                case PLAY_CONTEXT_GROUP:
                    playTrack(index);
                    getEventName();
                    getString(R.string.Audio603946_activity_title);
                    Analytics.logEvent(EVENT_CATEGORY, PLAY_EVENT, "Audio603946");
                    break;
                case PAUSE_GROUP:
                    // Pause and stop act only when the service plays this list and the chosen row
                    // is its current track, and they turn off auto resume.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case STOP_GROUP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case RESET_POSITION_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        // The service seeks to 0 only for the current track of this list; the
                        // cache's stored position is reset whenever the cache service is bound,
                        // and the list redraws when either happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(index), 0);
                            }
                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DELETE_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Deleting a cached copy goes to the bound cache service directly or,
                            // when it is not bound, through a delete intent with the track uri.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(EXTRA_FROM_URI, track.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCacheEntry(track.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups fall through to the base class instead of being reported as
                    // handled.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603946_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True when the uri is not null and differs from the last failing address; with no failure
     * recorded, any non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The share action is forced into the action bar with its icon when sharing is enabled. The
     * refresh item is kept only when a refresh action is needed, and a refresh that started before
     * the menu existed shows its progress now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The inflated menu is finished by the base class's createOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * True when startRefreshProgress ran before the menu item existed; saved in instance state so
     * a recreated activity can still show the progress.
     */
    private boolean refreshProgressPending;
    private MenuItem refreshItem;
    /**
     * True for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Shows the refresh progress on the refresh item, or remembers to do so once the item exists.
     */
    private void startRefreshProgress() {
        boolean updateRefresh;
        // Expanding the refresh item's action view is what shows progress; without the item, the
        // request is only recorded for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            updateRefresh = false;
        } else {
            updateRefresh = true;
        }
        refreshProgressPending = updateRefresh;
    }

    /**
     * Collapses the progress view and clears the pending flag, so a later menu creation does not
     * start it again.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int selected) {
        if (selected < 0) {
            return;
        }
        playTrack(selected);
        getEventName();
        getString(R.string.Audio603946_activity_title);
        Analytics.logEvent(EVENT_CATEGORY, PLAY_EVENT, "Audio603946");
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android 6.0 the write-settings right is granted at install, so the check is skipped
     * and always passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as telephony; only PHONE_TYPE_NONE reports no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private int controlsColor;

    /**
     * Only the write-settings result is handled here: if the right now holds and a ringtone action
     * is pending, the chain continues to the storage permission. Otherwise the pending action is
     * dropped. Every result still reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Grants for the three ringtone codes set the pending track as that kind; denials do nothing.
     * Pending state is cleared for every code, including ones passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RINGTONE_TYPE_PHONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Set when the binding connects and cleared in onDestroy; most methods check it for null
     * because the connection arrives asynchronously after onStart.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Blinks the elapsed time label while paused: each tick applies the current flag, then flips
     * it, so the label alternates between visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Moves the seek bar to the elapsed track position and updates the current time display,
     * repeating every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 means the player has none; the bar is set to it anyway, and
                    // SeekBar clamps it to 0, while the label shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The updater reposts itself a second later only while playing, so pausing
                        // or stopping ends the loop.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Redraws the seek bar, times, title and buttons from the service. The seek bar is looked up
     * again each time because onStop clears it. The enabled branch is used only when the service
     * plays this list; otherwise everything resets to an idle state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no status exists, or the status is the no-track placeholder, so a
                    // shown error message survives.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // The variable first holds the elapsed position and later the total duration;
                    // -1 for either is shown as 0:00.
                    int length = audioService.getCurrentPosition();
                    String total;
                    if (length != -1) {
                        seekBar.setProgress(length);
                        total = TimeFormatter.format(length);
                    } else {
                        seekBar.setProgress(0);
                        total = "0:00";
                    }
                    setCurrentTimeText(total);
                    length = audioService.getDuration();
                    setTotalTimeText(length != -1 ? TimeFormatter.format(length) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh; only user drags seek, and only when
                // the service still plays this list, though the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's stored reference; it may still be null here, so
            // each following step checks it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed first so the controls match the service before the playlists are
            // reconciled.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                // An empty service gets this list. If it already holds the same list, the activity
                // and adapter adopt the service's object so both sides share one cursor and one
                // order.
                if (service_playlist == null || service_playlist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(service_playlist)) {
                    playlist = service_playlist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(service_playlist);
                    }
                }
                // A track index from the launch intent wins over the generic pending autoplay;
                // either is consumed here so it plays only once.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Shows exactly one of play and pause; playing counts only when the service plays this list,
     * so another list's playback leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stopping the blinker leaves the time label visible, so it cannot stay hidden after a pause
     * ends.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Sequential mode shows the shuffle icon in the secondary color, while shuffle mode keeps the
     * current drawable and uses the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int iconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = secondaryColor;
                    break;
                case SHUFFLE:
                    iconColor = accentColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and the service's list, updates the icon, saves the mode
     * and toasts. The service's list is reshuffled only when its order differs from the local
     * list's, such as when both fields hold the same already shuffled object.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist service_playlist = null;
        if (audioService != null) {
            service_playlist = audioService.getPlaylist();
        }
        if (service_playlist != null) {
            service_playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !service_playlist.hasSameOrder(playlist) : true)) {
                service_playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences audioPrefs = getPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor prefsEditor = audioPrefs.edit();
            if (prefsEditor != null) {
                // Stored by enum name; loadShuffleMode reads it back with valueOf, so renaming a
                // constant would make stored values throw.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value right after
                // this call.
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int iconColor;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = accentColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the local list, then the icon, the saved preference and the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences audioPrefs = getPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor prefsEditor = audioPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Cleared in onServiceDisconnected and onStop; onStart binds the cache service again while it
     * is false.
     */
    private boolean cacheBound;
    private TrackInfoLoader cacheHelper;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service is pointed at one data file, and this screen's own
            // cache file is merged into it afterwards.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio603946_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; consumed by whichever
     * of onServiceConnected or refreshPlaylistView first finds both a list and a service.
     */
    int autoPlayIndex = -1;

    private SharedPreferences getPrefs() {
        return getSharedPreferences(ACTIVITY_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio603946_activity_title);
        // The stub is filled with the controls layout; NO_ID makes the inflated root keep whatever
        // id that layout gives it rather than taking the stub's.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler must exist in the layout; it is used without a null check here and
        // elsewhere.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        // Restored track info state: trackInfoPending becomes true when the dialog was showing or
        // a lookup was running, which later changes the playlist load below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PPLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on first creation, so a rotation does not replay the
        // autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request starts; its broadcast
        // will deliver the list. On first creation the refresh action is decided here, and
        // progress shows if an expansion is running.
        if (Audio603946_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio603946_track_types, R.array.Audio603946_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio603946_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            // Expandable lists load from the saved file through the manager service.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603946_track_types, R.array.Audio603946_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached playlist up to one day old is accepted unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Lists that cannot expand are built synchronously from the track resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio603946/playlist_60";
                expander = expander.addTracks(this, R.array.Audio603946_track_files, R.array.Audio603946_track_titles, R.array.Audio603946_track_descriptions, R.array.Audio603946_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    private boolean activityChanging;

    /**
     * Seeds the manager with an empty list carrying the name, source, modes and owner, then starts
     * the expand action with the resource array ids, the file name and a save-after flag. The
     * result returns as a PLAYLIST_EXPANDED or error broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603946.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio603946_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio603946/playlist_60";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio603946_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603946_track_files);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603946_track_titles);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio603946_track_descriptions);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603946_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows until PlaylistManagerReceiver stops it on expansion or on an expansion
        // error.
        startRefreshProgress();
    }

    /**
     * Sets the adapter in the list to the playlist property and starts a pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap the list inside it, keeping the same
        // adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio603946));
        } else {
            PlaylistAdapter oldAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (oldAdapter != null) {
                oldAdapter.setPlaylist(playlist);
            }
        }
        // Restores the row saved by saveScrollPosition before the new list content was set.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay runs only when the service is stopped, or paused on another list; a
                // service playing anything, or paused on this list, is left alone. The index is
                // consumed either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without a pending autoplay nothing more happens, and the pending flag is not
                // touched.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private static final String STATUS_CLASS = "Audio";

    /**
     * Tries to set the specified item on the activity's playlist object as
     * the current ringtone.
     *
     * @param selected The selected item's index inside the playlist.
     * @param ringtoneType One of the following:
     * <ul>
     * <li>{@link #RINGTONE_TYPE_PHONE}</li>
     * <li>{@link #RINGTONE_TYPE_NOTIFICATION}</li>
     * <li>{@link #RINGTONE_TYPE_ALARM}</li>
     * </ul>
     */
    private void setRingtoneFromTrack(int selected, int ringtoneType) {
        // The ringtone service needs mounted external storage; otherwise the user is told which
        // kind could not be set.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem;
                if (playlist.isValidIndex(selected)) {
                    selectedItem = playlist.getItem(selected);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    // Live streams cannot become ringtones. The phone kind also needs telephony,
                    // while notification and alarm sounds are allowed on any device.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RINGTONE_TYPE_PHONE) {
                        // The service receives the item, the list's folder and the kind as extras,
                        // so it can locate the audio itself.
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a ringtone type into its display name; only 1, 2 and 4 are valid, and anything else
     * throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_PHONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Builds the name from STATUS_CLASS: "Audio" becomes "audio" and then "audio_event".
     */
    private static String getEventName() {
        String eventName = STATUS_CLASS;
        eventName = eventName.toLowerCase();
        eventName = eventName + "_event";
        return eventName;
    }

    /**
     * Cached views; onStop clears seekBar, and setCurrentTimeText and setTotalTimeText look their
     * views up lazily.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Asks the manager service to load the saved list if it is not older than the given age. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
     * expand the list instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603946.PlaylistManager.action.LOAD", null,
                this, Audio603946_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * With real metadata, the title becomes the item title, a blank line and the song title, and a
     * five-line block shows status, listeners, peak, maximum and bitrate. With none, only the item
     * title is used. Artist, album and year are always set empty, so onPrepareDialog hides those
     * sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // The empty marker from TrackInfo2.empty() is compared by reference, not by content.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Lookup callbacks call this; the task state is cleared at once, while dialog work is posted
     * to the main thread: the progress dialog is removed, the fields filled, the scroll reset and
     * the info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens; a repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem selected;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    selected = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    selected = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selected = repeatMenu.findItem(itemId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Because loadRepeatMode returns OFF when nothing was saved, the playlist and service
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The same order as getRepeatMode: the saved preference first, which defaults to SEQUENTIAL,
     * then the list, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries report false after changing the mode, so the base class also
            // sees the selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat entries act only with a playlist; without one they fall through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // The scroll position is saved before expanding, so refreshPlaylistView can restore it
            // when the new list arrives.
            case R.id.refresh:
                // Expand the playlist again
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio603946_activity_title);
                Analytics.logEvent(EVENT_CATEGORY, REFRESH_EVENT, "Audio603946");
                handled = true;
                break;
            // Prefers the service's now-playing text, with the uri appended for remote items;
            // otherwise the local current track's description; otherwise a fallback label. For
            // example, title T on a remote item with uri U gives the listening-to text for T, a
            // space, then U.
            case R.id.share:
                String share = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (share.length() > 0) {
                            share = share + " ";
                        }
                        share = share + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    share = buildTrackText(playlist.getCurrentItem());
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to, TrackLabels.getLabel(this, shareIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(sendIntent);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" with only the non-empty parts: title T, artist A, no
     * album and year Y give "T (A, Y)". Remote items append a space and the uri; with no title the
     * uri alone is used. The result is always wrapped in the listening-to string.
     */
    private String buildTrackText(AudioItem item) {
        String share = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                boolean useArtist = artist != null && artist.length() > 0;
                String album = item.album;
                boolean useAlbum = album != null && album.length() > 0;
                String year = item.year;
                boolean useYear = year != null && year.length() > 0;
                if (useArtist || useAlbum || useYear) {
                    name = name + " (";
                    if (useArtist) {
                        name = name + artist;
                        if (useAlbum) {
                            name = name + ", " + album;
                        }
                        if (useYear) {
                            name = name + ", " + year;
                        }
                    } else if (useAlbum) {
                        name = name + album;
                        if (useYear) {
                            name = name + ", " + year;
                        }
                    } else if (useYear) {
                        name = name + year;
                    }
                    name = name + ")";
                }
                if (item.isRemote()) {
                    share = (name.length() > 0 ? name + " " : name) + item.uri;
                } else {
                    share = name;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    share = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, share);
    }

    /**
     * A stored name that no longer matches a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences audioPrefs = getPrefs();
        return audioPrefs != null
                ? Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences audioPrefs = getPrefs();
        return audioPrefs != null
                ? Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist playlist;

    /**
     * getPreferences uses a file private to this activity class; with nothing saved the list
     * scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int itemIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, storing 0 when none is fully visible, together with the
     * list's player state and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, itemIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The local cursor always moves; playback starts only when the adapter has an item at that
     * index and the service exists. Clearing trackTitleView lets the next refreshPlaybackUi take
     * the service's title.
     */
    private void playTrack(int selected) {
        if (playlist != null) {
            playlist.setCurrentIndex(selected);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(selected) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, selected);
            startService(playIntent);
            trackTitleView = null;
            // If the binding was lost, it is requested again and onServiceConnected refreshes the
            // UI; the refresh below runs only while bound.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private String statusText;
    private TextView trackTitleView;

    /**
     * The text is kept in statusText even when the view is missing, so onSaveInstanceState and
     * refreshPlaybackUi still see it.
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

    /**
     * True only when the cache service is bound and a file exists at the path it resolves for the
     * given name.
     */
    private boolean isCachedFile(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service plays another list. State names go through
     * valueOf, so an unknown or missing state throws.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing already shows the pause button and a zeroed bar, so the controls
                    // react before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the bar and buttons; the title is cleared unless it is
                        // the no-track placeholder.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Stopped playing a track (but there is one)
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing redraws everything from the service, which also restarts the
                        // once-a-second progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // The list redraws after any state change so row icons follow the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates come from the service, for example after a seek, and move
                    // the bar and label directly.
                    int newPosition = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the placeholder; a real text while stopped is
                // blanked to match the stopped state.
                if (track == null || track.length() == 0) {
                    track = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Stopped playing a track (but there is one)
                    track = "";
                }
                setTrackTitle(track);
            } else if (!"com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                // Error broadcasts put their message in the title line; TRACK_CHANGED broadcasts
                // change nothing here.
                String errorMessage = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Broadcast actions from the playlist manager service, all registered in onStart for
     * PlaylistManagerReceiver.
     */
    private static final String PLAYLIST_LOADED = "com.mivorio.dev528355.app507036.Audio603946.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev528355.app507036.Audio603946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev528355.app507036.Audio603946.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev528355.app507036.Audio603946.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.mivorio.dev528355.app507036.Audio603946.PlaylistManager.broadcast.ERROR";

    protected void setCurrentTimeText(String formatted) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formatted);
        }
    }

    protected void setTotalTimeText(String formatted) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formatted);
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with live playback, off
     * the main thread. It reads the activity's fields directly; with a service it also starts
     * queued downloads and marks the playing item, while without one only file state is fixed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; nothing in the class assigns it otherwise.
         */
        Audio603946 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean dataChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean allowPreload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean local = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list plays, the current item is AudioItem.empty(), so no row of
                    // this list counts as current.
                    AudioItem currentItem = local ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is gone, or with caching
                                // off, loses the mark.
                                if (cacheItem.downloaded) {
                                    boolean cached = useCache && activity.isCachedFile(cacheItem.fileName);
                                    if (!cached) {
                                        // File has been deleted, so remove the pin
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = useCache && activity.isCachedFile(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading when auto download is on;
                                // PLAYING or STREAMING left on a track that is not current becomes
                                // STOPPED.
                                if (allowPreload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!local || !itemIsCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (local && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cached = useCache && activity.isCachedFile(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = useCache && activity.isCachedFile(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return dataChanged;
        }

        @Override
        protected void onPostExecute(Boolean dataChanged) {
            // The list redraws only if the pass changed something and was not cancelled.
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist loaded) {
        // When the service's list is not matches the activity's list, the current position is
        // carried over only if the service's list matches the loaded one. Any other service list
        // makes the method return before setPlaylist, so the service keeps what it is playing.
        if (audioService != null && loaded != null) {
            // With no service list the loaded list is handed over directly, without any position
            // matching.
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                Playlist.sync();
                if (!service_playlist.matches(playlist)) {
                    if (!service_playlist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The position is looked up in this order. First, the service list's own
                    // index, as long as it points, in the loaded list, at the service's current item. Then
                    // indexOf for that item in the loaded list, then indexOfUri for its address.
                    // It is -1 when the service has no current item. An index that is not valid in
                    // the loaded list leaves the loaded list's current index unchanged.
                    int localIndex = service_playlist.getCurrentIndex();
                    // For example, if the service's cursor is 2 but a track was inserted earlier,
                    // loaded item 2 differs, indexOf finds the item at 3, and the loaded list's
                    // current index becomes 3.
                    if (localIndex == -1 || !AudioItem.areSame(loaded.getItem(localIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            localIndex = loaded.indexOf(currentItem);
                            if (localIndex == -1) {
                                localIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            localIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(localIndex)) {
                        loaded.setCurrentIndex(localIndex);
                    }
                }
                // The loaded list takes the service's playback state, so the list's rows show it
                // correctly.
                loaded.playerState = audioService.getState();
            }
            // Reached when the service has no list, its list matches this activity's, or it is the
            // same playlist as the loaded one.
            audioService.setPlaylist(loaded);
            audioService.retryCount = 0;
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's list, reapply the saved modes and hand it to
     * the service; only LOADED writes it back and refreshes the playback UI. NOT_LOADED starts an
     * expansion, and an expansion error or EXPANDED stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action)) {
                // Worked out before the field is replaced: true when the service has no list or
                // holds the old one.
                boolean isPlayingThis = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap, so the new list takes the saved values rather
                // than its own.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Audio603946_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                boolean isPlayingThis = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedList = Audio603946_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshProgress();
            } else if (!PLAYLIST_SAVED.equals(action) && PLAYLIST_ERROR.equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The status text goes through valueOf, so an unknown name throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The list is handed to the manager through its static current playlist, then the save action
     * writes it to the shared file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev528355.app507036.Audio603946.PlaylistManager.action.SAVE", null,
                this, Audio603946_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE);
        Audio603946_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private LocalBroadcastManager broadcastManager;

    private AudioCacheService audioCacheService;

    /**
     * Cancels any lookup and stops the blinker before the base teardown; the service reference is
     * dropped.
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
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved at every pause, so a restart or an expansion can return to
        // it.
        saveScrollPosition();
        activityChanging = false;
    }

    /**
     * For expandable lists: if the manager's last status is EXPANDED the list is expanded again;
     * if it is SAVED the file is loaded with the same one-day maximum age. Other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio603946_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // The system calls this during a configuration change, so the flag marks that the activity
        // is being recreated rather than closed.
        activityChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a lookup is running; onCreate treats its presence as a
        // pending dialog.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset comes from the live view and only while the dialog is open; otherwise
        // the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshProgressPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PPLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Reads the player type, binds the audio service unless it is bound or pending, binds the
     * cache service, and registers each receiver once, skipping any already registered. It ends by
     * redrawing the playback UI.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev528355.app507036.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio603946_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Bind flags are reset after unbinding so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and its field cleared, so onStart builds and registers a
        // fresh one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped and progress stopped, so the next start looks everything up
        // again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Called by the track-info callbacks once the lookup has ended: the finished task is
     * dropped so cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        infoTask = null;
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        removeDialog(TRACK_INFO_DIALOG_ID);
    }
}
