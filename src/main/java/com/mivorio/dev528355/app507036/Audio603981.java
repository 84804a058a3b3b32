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
 * Serves as the click listener for the player buttons and as the playlist adapter's context-menu
 * and item-click listener; refreshList passes this activity to the adapter in all three roles.
 * Most state lives in fields shared by the lifecycle callbacks, the two service connections and
 * the local broadcast receivers, which all run on the main thread. The exception is
 * PlaylistCacheTask, whose background work reads playlist, cacheService and playerService
 * directly.
 */
public class Audio603981 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /*      access control        */

    private static boolean enabled = true;

    private static MivorioActivity.AccessPolicy accessChecker = new MivorioActivity.AccessPolicy();

    @Override
    protected final boolean checkAccess() {
        return accessChecker.isAllowed(this, "none");
    }

    /*      OnClickListener       */

    private ImageButton playButton;
    /**
     * playButton and pauseButton are looked up in onCreate and again lazily in
     * updatePlayPauseButtons if still null; that method keeps one of the two visible and the other
     * gone.
     */
    private ImageButton pauseButton;

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is fetched first because onStart registers the three
        // receivers with it and onStop unregisters them; this is its only assignment.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio603981_activity_title);

        // The player controls come from a view stub, and View.NO_ID keeps the inflated root's own
        // id. If inflation returns nothing the stub is hidden, and every control lookup below is
        // null-checked because the buttons may then be absent.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own id.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The null check keeps a button already cached in the field; on a new activity instance
        // the field is still null, so the lookup runs.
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
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        // The recycler is used without a null check, so audio_main must contain a view with id
        // recycler. A fixed size lets the list skip re-measuring itself when its rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restoringInstance is true when the saved state shows the info dialog open or a
        // track-info lookup in progress. In that case, and whenever showingTrackInfo is set, the
        // playlist load below gets a maximum age of 0 instead of one day.
        boolean restoringInstance = false;
        if (savedInstanceState != null) {
            // The chained assignment sets both showingTrackInfo and restoringInstance from the
            // same saved flag.
            showingTrackInfo = restoringInstance = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            // A non-null parcel means a track-info lookup was running when the state was saved.
            // Keeping it in pendingItem lets onPrepareDialog start the lookup again if the
            // progress dialog is prepared again.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringInstance = true;
            }
            infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // The last title text goes back onto the title view at once, so an error or status
            // message survives recreation instead of giving way to the default until the service
            // reports again.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // refreshInProgress and needRefresh must be restored before the options menu is built,
            // because onCreateOptionsMenu uses them to decide whether to keep the refresh item and
            // whether to start its animation.
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Intent extras are read only on a fresh start, so after recreation the auto-play request
        // is not repeated. autoPlayTrack stays -1 when the extra is absent, which
        // onServiceConnected and refreshList treat as no request.
        Intent startIntent = getIntent();
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra(AUTO_PLAY_TRACK, -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the playlist manager is idle, an expandable playlist is requested from the manager
        // and arrives later through PlaylistManagerReceiver, while a plain one is built here
        // synchronously. When the manager is already busy, nothing new is started and playlist
        // stays null until the manager's broadcast arrives.
        if (!Audio603981_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603981_track_types, R.array.Audio603981_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours, so a normal start accepts a saved playlist up to one
                // day old, while a restore or an open info dialog passes 0. For example, a fresh
                // launch gives !false && !false, which is true, so maxAge is 86400000.
                long maxAge = !showingTrackInfo && !restoringInstance ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // The four resource arrays are parallel, with one entry per track, passed in the
                // order files, titles, descriptions, types. Name, source, modes and owner class
                // are set on the builder before build(). refreshList then installs the adapter and
                // handles any auto-play.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio603981/playlist_74";
                expander = expander.addTracks(this,
                R.array.Audio603981_track_files,
                R.array.Audio603981_track_titles,
                R.array.Audio603981_track_descriptions,
                R.array.Audio603981_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The expandable flag is recomputed only on a fresh start, because on recreation it
            // was already restored from the bundle. needRefresh follows it, so the refresh menu
            // item exists only for expandable playlists.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio603981_track_types, R.array.Audio603981_track_files);
            }
            // If the manager is expanding, the refresh animation starts now, or is deferred
            // through refreshInProgress until the menu exists; the PLAYLIST_EXPANDED or ERROR
            // broadcast stops it.
            if (Audio603981_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive the accent from the toolbar theme rather than take
        // an explicit colour.
        applyThemeColors(-1);
    }

    @Override
    protected final void applyColors(int background, int primaryIcon) {
        // -1 for background means keep the current background. primaryIcon is passed on unchanged,
        // so -1 there also means take the colour from the theme.
        if (background != -1) {
            backgroundColor = background;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(primaryIcon);
    }

    /**
     * Last explicit background applied to the controls layout.
     */
    private int backgroundColor;
    /**
     * Track-info layout inflated in onCreateDialog and read later by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View infoDialogView;
    /**
     * Mirrors whatever setTrackTitle last displayed; it is saved across recreation and compared
     * against the no_track text to decide whether a custom status must be kept.
     */
    private String statusText;

    private void applyThemeColors(int primaryIcon) {
        // -1 is the sentinel for "use the theme", so an explicit colour whose int value is -1
        // (opaque white) also takes this branch. If toolbar_theme resolves to 0, no themed context
        // is made and accentColor keeps its previous value, initially the field default.
        if (primaryIcon == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
                accentColor = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            accentColor = primaryIcon;
        }

        // indicatorColor starts equal to accentColor and is replaced by the theme's secondary text
        // colour derived from it when the toolbar theme resolves. It tints the shuffle and repeat
        // indicators, while accentColor tints the transport buttons and the text.
        indicatorColor = accentColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarTheme);
            indicatorColor = ThemeUtils.getSecondaryTextColor(toolbarContext, accentColor);
        }

        // SRC_IN keeps each icon's shape and replaces its colour with the filter colour, so the
        // drawables' own colours do not matter.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        final TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(accentColor);
        }
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio603981_activity_title);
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
    public final void refreshAds() {
        // The base refresh runs first, then the content ad container is loaded again just as in
        // onCreate.
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The body is empty and super is not called, so any handling the superclass defines for this
     * hint does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    private static String getEventCategory() {
        // Lower-cases the type name and adds a suffix: "Audio" becomes "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /*      menu                  */

    private MenuItem refreshMenuItem;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int idToCheck = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem itemToCheck = shuffleSubMenu.findItem(idToCheck);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted value check the off item; only ALL_TRACKS and ONE_TRACK
                // select other entries.
                int idToCheck = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ALL_TRACKS:
                    idToCheck = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    idToCheck = R.id.repeat_mode_single;
                    break;
                default:
                    break;
                }
                MenuItem itemToCheck = repeatSubmenu.findItem(idToCheck);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is shown as an action icon when shareVisible is set and removed
        // otherwise. The refresh item is kept only when needRefresh is set, which happens for
        // expandable playlists.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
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
            // refreshMenuItem is kept so startRefreshAnimation and stopRefreshAnimation can expand
            // and collapse its action view. If a refresh was requested before the menu existed,
            // refreshInProgress is still true and the animation starts now. Clearing the field
            // when the item is removed turns those methods into flag updates only.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // createOptionsMenu is a base-class helper that gets the same inflater and menu; the
        // framework's own onCreateOptionsMenu of the superclass is not called here.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the superclass also sees the item. The shuffle cases leave it
        // false, so those items are passed on after the mode is set. The repeat cases set it only
        // when a playlist exists.
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // No lookup is done here; this item always shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshList, called when the
            // expanded playlist arrives, can scroll back to it through restoreListPosition.
            saveListPosition();
            expandPlaylist();
            getEventCategory();
            getString(R.string.Audio603981_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio603981");
            handled = true;
            break;

        case R.id.share:
            // The text is chosen in order. First comes the service's now-playing text when it is
            // prepared and not the no_track placeholder, with the URI appended for remote items.
            // Next is the activity playlist's current track through buildTrackTitle, and last a
            // label for currentIndex. For example, a prepared service playing "Song" from a remote
            // item gives the listening_to text for "Song", a space, then the item URI.
            String fullTitle = "";
            if (playerService != null && playerService.isPrepared()) {
                String trackTitle = playerService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    fullTitle = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = playerService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (fullTitle.length() > 0) {
                        fullTitle += " ";
                    }
                    fullTitle += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                fullTitle = buildTrackTitle(playlist.getCurrentItem());
            }
            if (fullTitle.length() == 0) {
                fullTitle = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, fullTitle);
            startActivity(shareIntent);
            handled = true;
            break;

        case R.id.stop:
            // The stop request reaches the service as a started intent carrying the service's own
            // stop action and addressed to its class, not as a direct method call.
            if (playerService != null) {
                Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private void startRefreshAnimation() {
        // refreshInProgress means "start requested but not yet shown". It is cleared once the
        // action view is expanded, and set when the menu item does not exist yet so that
        // onCreateOptionsMenu can start the animation later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // start once the menu item exists
            refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the action view if it exists and always clears the pending-start flag, so a
        // stop that comes before the menu is built also cancels a deferred start.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /*      context menu control  */

    // context menu group ids
    private static final int MSG_SOUND_RINGTONE = 1;
    private static final int MSG_SOUND_NOTIFICATION = 2;
    private static final int MSG_SOUND_ALARM = 3;
    private static final int MSG_SHARE = 4;
    private static final int MSG_TRACK_INFO = 6;

    /**
     * Each context-menu entry carries its action as the group id and the track position as the
     * item id. onContextItemSelected decodes the cache and playback groups the same way it decodes
     * the sound, share and info groups.
     */
    private static final int MSG_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int MSG_CACHE_DOWNLOAD = 12;
    private static final int MSG_CACHE_RESET = 13;
    private static final int MSG_CONTROL_PLAYBACK_PLAY = 14;
    private static final int MSG_CONTROL_PLAYBACK_LISTEN = 15;
    private static final int MSG_CONTROL_PLAYBACK_PAUSE = 16;
    private static final int MSG_CONTROL_PLAYBACK_STOP = 17;
    private static final int MSG_CONTROL_PLAYBACK_REWIND = 18;
    private static final int MSG_CACHE_DELETE = 19;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added for a position outside the playlist. A null item still gets the sound
        // and share entries under a generic title, but not the info entry. The ringtone entry also
        // needs hasTelephony, which is false when the device reports a phone type of NONE.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MSG_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MSG_SOUND_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MSG_SOUND_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MSG_SOUND_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MSG_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static boolean isStorageMounted() {
        // Setting a sound needs external storage in the MEDIA_MOUNTED state; setAsSound checks
        // this before anything else.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * These codes equal the type numbers 1, 2 and 3 that onContextItemSelected passes to
     * requestRingtonePermission, which uses the type itself as the request code.
     * onRequestPermissionsResult maps each code back to a RingtoneManager type.
     */
    private static final int MY_PERMISSIONS_RINGTONE = 1;
    private static final int MY_PERMISSIONS_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_ALARM = 3;
    /**
     * -1 in either field means no request is pending. Both are set when a sound request starts and
     * survive the trip to the permission dialog or the system settings screen. They are reset to
     * -1 when the request completes, is declined or is cancelled.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to
     * continue a pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These flags gate both the context-menu entries and their handlers, while shareVisible
     * separately controls the share item in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // Item id -1 is not a track position, so such items go to the superclass instead of the
        // switch.
        if (index == -1) { return super.onContextItemSelected(item); }

        switch (item.getGroupId()) {
        case MSG_TRACK_INFO:
            // pendingItem must be set before showDialog, because onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO reads it to choose and start the lookup task.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;

        case MSG_SHARE:
            // The text for the selected item is built by buildTrackTitle. A missing item or
            // playlist shows an error toast instead, and no activity is started.
            if (shareAllowed) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String nowPlayingText = buildTrackTitle(audioItem);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
            return true;
        case MSG_SOUND_RINGTONE:
            // Setting the sound needs write-settings access first. When it is missing, the user is
            // sent to the settings screen and onActivityResult resumes with the same type and
            // index. Type 1 is ringtone, 2 is notification and 3 is alarm.
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestRingtonePermission(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            return true;
        case MSG_SOUND_NOTIFICATION:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestRingtonePermission(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            return true;
        case MSG_SOUND_ALARM:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestRingtonePermission(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            return true;

            // -----   cache and playback   -------

        case MSG_CACHE_DOWNLOAD:
            // Only cacheable items that are not live streams are downloaded. With the cache
            // service bound the download starts through a direct call; otherwise the service is
            // started with the URI and AUTOPLAY set to false.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.startDownload(audioItem.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            return true;
        case MSG_CACHE_DOWNLOAD_AND_PLAY:
            // Builds a PendingIntent that starts AudioService's play action for this track and
            // hands it to the cache service with the download, with AUTOPLAY set to true. The play
            // intent also carries the playlist id, the manager's action prefix, the title when it
            // is non-empty, and a second PendingIntent that starts the playlist load from the
            // saved file.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from IdGenerator.next(), so the
                    // play and load intents, and those made for other tracks, stay separate
                    // PendingIntents instead of being matched to one another.
                    int requestCode = IdGenerator.next();
                    Playlist myPlaylist = playlist;
                    String audioTitle = audioItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                    if (myPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", myPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_MANAGER_PREFIX", Audio603981_PlaylistManager.getActionPrefix());
                    if (audioTitle != null && !audioTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TITLE", audioTitle);
                    }
                    Intent loadIntent = Audio603981_PlaylistManager.createLoadIntent(this, "Audio603981_playlist.json");
                    playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // If no PendingIntent could be made, an error toast is shown and no download
                    // starts.
                    if (autoPlayIntent != null) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(cacheIntent);
                        }
                        getEventCategory();
                        getString(R.string.Audio603981_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio603981");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            return true;
        case MSG_CACHE_RESET:
            // Cancelling needs the bound cache service; without it the request is dropped.
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            return true;
        case MSG_CACHE_DELETE:
            // Deletion works with or without a bound cache service: a direct call when bound,
            // otherwise a DELETE intent carrying the URI.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCacheEntry(audioItem.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.mivorio.dev528355.app507036.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                    }
                }
            }
            return true;

        case MSG_CONTROL_PLAYBACK_PAUSE:
            // Pause and stop act only when the service is playing this very playlist and the
            // chosen index is its current track. Retries are reset and auto-resume is turned off
            // before the request is sent.
            if (playerService != null && playlist != null &&
                playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                playerService.retryCount = 0;
                playerService.setAutoResume(false);
                Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                startService(pauseIntent);
            }
            return true;
        case MSG_CONTROL_PLAYBACK_STOP:
            if (playerService != null && playlist != null &&
                playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                playerService.retryCount = 0;
                playerService.setAutoResume(false);
                Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(stopIntent);
            }
            return true;
        case MSG_CONTROL_PLAYBACK_REWIND:
            // When the chosen track is the service's current one, playback seeks to 0 and the
            // cached position is reset too. For any other track only the cache service's saved
            // position is reset. The list is redrawn only if one of these happened.
            if (playerService != null && playlist != null) {
                boolean rewound = false;
                if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                    playerService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(index), 0);
                    }
                    rewound = true;
                } else if (cacheService != null) {
                    cacheService.setPosition(playlist.getUri(index), 0);
                    rewound = true;
                }
                if (rewound) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        case MSG_CONTROL_PLAYBACK_PLAY:
        // Play and listen take the same path, through playTrack, and are then logged.
        case MSG_CONTROL_PLAYBACK_LISTEN:
            playTrack(index);
            getEventCategory();
            getString(R.string.Audio603981_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio603981");
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Request permission to write to external storage, then set the sound.
     */
    private void requestRingtonePermission(final int type, final int index) {
        // The type and index are stored first because the permission answer arrives later in
        // onRequestPermissionsResult, which reads pendingTrackIndex rather than these arguments.
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

            // When the platform suggests explaining the request, a confirmation dialog comes
            // first. OK requests the permission with pendingRingtoneType as the request code,
            // while Cancel, any other button or dismissing the dialog resets the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String rationalePrompt = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationalePrompt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean okay = false;
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio603981.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingRingtoneType);
                            okay = true;
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            okay = false;
                        }
                        if (!okay) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // The permission is already granted, so the sound is set at once: 1 maps to
            // TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, and any other type does
            // nothing. The pending pair is then reset, since nothing waits for a callback.
            switch (type) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Ask the user to allow writing system settings.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        // The pair is stored because the settings screen returns through onActivityResult with
        // REQUEST_WRITE_SETTINGS, which needs both values to continue to the storage-permission
        // step.
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        String rationalePrompt = getString(R.string.write_settings_permission_request);
        showConfirmDialog(rationalePrompt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean okay = false;
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The intent carries this app's package URI, so the screen opens on the app's
                    // own write-settings toggle.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev528355.app507036"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    okay = true;
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    okay = false;
                }
                if (!okay) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case MY_PERMISSIONS_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case MY_PERMISSIONS_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case MY_PERMISSIONS_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Check whether we can write to a privileged setting.
     */
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for writing system settings, so the answer there
        // is always true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. Only a reported phone type of
        // NONE makes this false, which hides the ringtone entry and blocks TYPE_RINGTONE in
        // setAsSound.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; write-settings access is checked again directly. If it is
        // granted, the pending request continues with the storage-permission step; otherwise it is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    requestRingtonePermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * serviceBinding is set when a bind is requested and serviceBound when the connection arrives.
     * onStart binds only when both are false, so a bind already in flight is not repeated, and
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * cacheBound is set on connection and cleared on disconnection or in onStop; onStart binds the
     * cache service only when it is false.
     */
    private boolean cacheBound;

    /**
     * The visibility the blinker applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;

    // -----   cache service   -------
    private AudioCacheService cacheService;

    /**
     * Track index used for the label fallback when share text is built.
     */
    int currentIndex = -1;

    /**
     * Player type read from preferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /*      service connections   */

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through a reference holder whose get() returns the
            // instance; from here on, playerService is used for direct calls.
            playerService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // updateControls runs first, so the seek bar and buttons reflect the service before
            // the playlists are reconciled. The blinker starts if the service is paused on this
            // playlist.
            updateControls();

            // While the service is paused on this playlist, the time label blinks.
            if (playerService != null && isPlaylistInService()
                && playerService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            // The playlists are reconciled here. If the service holds a non-empty playlist with
            // the same identity, the activity adopts the service's instance, so index and state
            // come from the service, and the adapter is pointed at it. If the service holds none
            // or an empty one, it is given the activity's playlist. A different non-empty playlist
            // is left alone.
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    playerService.setAutoResume(false);
                }
                // Any pending auto-play runs now that the service exists. An explicit track from
                // the start intent takes precedence over track 0, and each request is cleared once
                // used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The mode icons are refreshed after the playlist may have been swapped, because
            // getShuffleMode and getRepeatMode can fall back on it.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; playerService keeps its reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            // merge in a legacy saved cache, if available
            cacheService.mergeCache("Audio603981_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind the cache service again.
            cacheBound = false;
            pendingLoader = null;
        }
    };
    /**
     * The item whose info is being looked up. It is set before the progress dialog is shown,
     * written into the saved state, and cleared when the lookup ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * A URI compared by isNewHtml: a live stream whose URI equals it is shown with empty info
     * instead of being queried. volatile makes a write from any thread visible to the main thread.
     */
    volatile String lastBadHtml;
    private boolean autoPlayPending;
    /**
     * Set while the framework retains a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Index from the AUTO_PLAY_TRACK extra, where -1 means no request. It is used by
     * onServiceConnected or refreshList, whichever first finds both a playlist and the service.
     */
    private int autoPlayTrack = -1;

    //******    BlinkTimer handlers *******//

    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                // Each tick shows or hides the current-time label and flips blinkVisible, so the
                // label flashes while playback is paused. Nothing happens until setCurrentTimeText
                // has looked up the label.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );
    /**
     * Contents of the track-info dialog. fillTrackInfo fills them, onPrepareDialog writes them
     * into the views, and the bundle keeps them across recreation; infoScrollY is the
     * description's scroll offset.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum, infoArtist, infoYear;
    String infoShoutcast, infoDescription;

    private boolean isPlaylistInService() {
        // True only when the service's playlist is the activity's playlist according to
        // isSamePlaylist. Otherwise playback events are ignored and the controls disabled, so
        // playback started from another screen does not drive this one.
        return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * Created during construction on the main thread, so its posted runnables run there; it moves
     * track-info results and toasts onto that thread.
     */
    private final Handler handler = new Handler();

    /*      track play control    */

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the activity playlist before the service receives that playlist,
            // so the service starts with the chosen track current.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // If the adapter is not installed yet or has no item at this index, nothing is sent to the
        // service, even though the playlist index has already moved.
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track == null) {
            return;
        }
        if (playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.retryCount = 0;
            playerService.setAutoResume(false);
            // The play request travels as an intent carrying the track index. titleView is cleared
            // so the next setTrackTitle looks the view up again. If the service is not bound, the
            // same intent is used to bind; otherwise the controls update at once.
            Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", index);
            startService(playIntent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /*      blinker control       */

    private void resetNowPlayingText() {
        // Stops the blinker and leaves the time label visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        // The seek bar is looked up again when onStop has cleared the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /*      PlaylistManager       */

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist, and NOT_LOADED falls back to expanding from resources. SAVED needs no action, and
     * ERROR stops the refresh animation only when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameTracks compares the service's playlist with the previous activity playlist,
                // so it must be computed before the field is replaced. It is also true when the
                // service has no playlist, and false when there is no service.
                boolean sameTracks = playerService != null &&
                    (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap and written onto the loaded playlist, so the
                // stored preferences override whatever modes the saved file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio603981_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters here. syncPlaylist copies the service's current index and
                    // state onto the new playlist before refreshList shows it and savePlaylist
                    // hands it back to the manager.
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (sameTracks) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                    updateControls();
                    if (playerService != null && isPlaylistInService()
                        && playerService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the playlist is rebuilt from the resource arrays,
                // and the manager then answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for LOADED but without savePlaylist, since expandPlaylist
                // already asked the manager to save after expanding. The refresh animation stops
                // whether or not a playlist arrived.
                boolean sameTracks = playerService != null &&
                    (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio603981_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (sameTracks) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf needs the extra to be an exact constant name; only
                // ERROR_EXPANDING has an effect here.
                String statusString = intent.getStringExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.STATUS");
                if (null != statusString) {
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

    /*      broadcast receivers   */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Events are dropped unless the service is playing this activity's playlist, so
            // playback of another playlist does not change these controls.
            if (!isPlaylistInService()) {
                return;
            }

            if ("com.mivorio.dev528355.app507036.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be present and name an AudioService.PlaybackState constant,
                // since valueOf throws otherwise.
                String stateStr = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.STATE");
                intent.getIntExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                // Preparing shows the new title, shows the pause button, stops any blinking and
                // zeroes the progress. Paused swaps the buttons and starts blinking. Stopped
                // zeroes the progress and clears the title unless it already shows the no_track
                // text.
                case Preparing:
                    if (playerService != null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetNowPlayingText();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    resetNowPlayingText();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinker();
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    resetNowPlayingText();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // The list is rebound after every state change so each row is drawn again with the
                // new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra uses the same units as the seek bar's max, which
                // updateControls sets from getDuration; it defaults to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev528355.app507036.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev528355.app507036.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. When the service is stopped and a
                // custom status is showing, the title is blanked instead.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    playingText = "";
                }
                setTrackTitle(playingText);
            } else if ("com.mivorio.dev528355.app507036.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev528355.app507036.broadcast.ERROR".equals(action)) {
                // The error message replaces the title, and statusText keeps it, so updateControls
                // does not overwrite it with the now-playing text.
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
            // Both outcomes reported by SetRingtoneService are received, but neither has an effect
            // here.
            if ("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Runs on the main thread through seekBar.postDelayed. Each run copies the service
            // position into the seek bar and time label, then posts itself again after 1000 ms
            // while the service is playing, so the chain ends by itself once playback stops or
            // pauses. A position of -1 shows 0:00.
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /*      UI state              */

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start, so a change made elsewhere
        // applies when the user returns.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with a START action intent and player type 0, and
        // BIND_AUTO_CREATE creates it if needed. serviceBinding marks the bind as in flight until
        // onServiceConnected runs.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev528355.app507036.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // receive messages from AudioService
        if (audioReceiver == null) {
            // Each receiver is registered only while its field is null. onStop unregisters it and
            // sets the field back to null, so every start after a stop registers it exactly once.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev528355.app507036.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Until the service connects, this disables the seek bar and shows the no-track state.
        updateControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and current track are saved on every pause, so restoreListPosition can
        // return to them later.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved only when the manager is not already saving or
        // expanding, so no second request is started for the same file while one is running.
        if (playlistExpandable && !Audio603981_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Any running cache reconciliation is cancelled, because it reads this activity's fields
        // from a background thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding and unregistering here pair with the binds and registrations in onStart. The
        // cached title view and seek bar are cleared so the next lookup finds the current ones,
        // and the refresh animation stops.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the blinker stopped before the activity goes away;
        // pendingItem and playerService are cleared last.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        pendingItem = null;
        playerService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs every time a managed dialog is shown, so each showDialog(DIALOG_GETTING_TRACK_INFO)
        // starts a fresh lookup.
        switch (id) {
        case DIALOG_TRACK_INFORMATION:
            // The info dialog is filled only while showingTrackInfo is set, and the title falls
            // back to track_has_no_title. Each of the artist, album, year, infoShoutcast and
            // description sections shows its heading, divider and text only when its value is
            // non-empty, and hides all three otherwise.
            if (showingTrackInfo) {
                if (infoDialogView != null) {
                    TextView titleView = (TextView) infoDialogView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = infoDialogView.findViewById(R.id.artist_heading);
                    View artistLineView = infoDialogView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) infoDialogView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(infoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = infoDialogView.findViewById(R.id.album_heading);
                    View albumLineView = infoDialogView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) infoDialogView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(infoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = infoDialogView.findViewById(R.id.year_heading);
                    View yearLineView = infoDialogView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) infoDialogView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(infoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = infoDialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = infoDialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(infoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = infoDialogView.findViewById(R.id.description_heading);
                    View descriptionLineView = infoDialogView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) infoDialogView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(infoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description has been laid
                            // out. infoScrollY is 0 for a fresh dialog and the saved offset after
                            // recreation.
                            final ScrollView scroller = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public final void run() { scroller.scrollTo(0, infoScrollY); }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // Live streams are queried with StreamInfoTask unless their URI equals
                // lastBadHtml, in which case the dialog is shown at once with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.ResultListener callback = new Audio603981StreamInfoListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener callback = new Audio603981FileTrackInfoListener(this, item);
                    // Assets are opened by file descriptor, under the playlist folder when one is
                    // set. Folder "music" with uri "a.mp3" gives "music/a.mp3", and an empty
                    // folder gives "a.mp3". If opening fails, the lookup is abandoned and a
                    // fallback runnable is posted for the same item.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String resId = item.uri;
                            String path;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + resId;
                            } else {
                                path = resId;
                            }
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio603981FallbackTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Other items are passed to FileInfoTask by URI. trackInfoTask holds the
                        // running task so that cancelling the progress dialog can stop it.
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so a failure toast is posted
                // instead.
                if (handler != null) {
                    handler.post(new Audio603981TrackInfoFailureToast(this));
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFORMATION:
            // infoDialogView is inflated once per created dialog and kept for onPrepareDialog and
            // onSaveInstanceState. OK and cancel both clear showingTrackInfo, so the dialog is not
            // reopened after recreation.
            infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setCancelable(true)
                .setView(infoDialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio603981.this.showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio603981.this.showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // Cancelling the progress dialog stops the running lookup and removes the dialog, so
            // the next request creates it anew. If no task is running, the cancel only dismisses
            // the dialog.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        Audio603981.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The task and item are cleared first, then the dialog work is posted to the handler so it
        // runs on the main thread even if the caller is not on it. The progress dialog is removed
        // before the info dialog is filled and shown.
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio603981.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFORMATION);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        // Info that is not the TrackInfo2.empty() instance (compared by reference) fills
        // infoShoutcast with five lines: online or offline status, current and unique listeners,
        // peak listeners, max listeners and bitrate. With a song title, the dialog title becomes
        // the item title, a blank line, then the song title. Artist, album and year are always
        // cleared, so those sections stay hidden.
        String details;
        if (info != null && info != TrackInfo2.empty()) {
            String eol = System.getProperty("line.separator");
            infoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;
            details = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            infoTitle = item.title;
            details = "";
        }
        infoShoutcast = details;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Ids passed to showDialog and removeDialog; any other id goes to the superclass in
     * onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFORMATION = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; each key must stay the same
     * on both sides.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    private boolean isNewHtml(String resId) {
        // A null URI never counts as new. For example, with lastBadHtml null, any non-null URI
        // counts as new; once lastBadHtml equals a stream's URI, that stream is no longer queried.
        return resId != null && !resId.equals(lastBadHtml);
    }

    /**
     * True while the track-info dialog should be visible. It is saved across recreation and
     * cleared by the dialog's OK and cancel.
     */
    boolean showingTrackInfo;
    /**
     * True when the playlist comes from the manager; it decides whether onStop saves and whether
     * onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * A single Toast is created lazily and reused, so quick repeated mode changes replace the text
     * rather than queue separate toasts.
     */
    private Toast toast = null;

    @Override
    public void onClick(View view) {
        // Clicks are routed by view id. Play sends the current index. Prev and next go through the
        // service only when it plays this playlist; otherwise they just move the local index and
        // redraw the list. The indicators toggle shuffle and cycle repeat from OFF to ONE_TRACK to
        // ALL_TRACKS and back to OFF, with a toast each time.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.retryCount = 0;
                Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                // getCurrentIndex can be -1 when no track is current, and the service receives
                // that value unchanged; 0 is sent only when there is no playlist.
                playIntent.putExtra("com.mivorio.dev528355.app507036.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

                playIntent.putExtra("com.mivorio.dev528355.app507036.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventCategory();
                getString(R.string.Audio603981_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio603981");
            }
        } else if (id == R.id.pause) {
            if (playerService != null) {
                Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (playerService != null) {
                Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistInService()) {
                Intent prevIntent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                startService(prevIntent);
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
            if (isPlaylistInService()) {
                Intent nextIntent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                startService(nextIntent);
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
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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

    private void updateControls() {
        // The seek bar is looked up on every call because onStop clears the field; without it
        // nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // The controls are live only when the service plays this playlist. The seek bar's max is
        // the duration, so positions from the service and the receiver map directly onto progress.
        if (playerService != null && isPlaylistInService()) {
            seekBar.setEnabled(true);
            if (playerService.isPrepared()) {
                seekBar.setMax(playerService.getDuration());
                // A custom status already on screen, such as an error, is kept. The service's
                // now-playing text replaces the title only when the view is not cached yet or the
                // title shows no_track.
                if (titleView != null && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // don't override status text
                } else {
                    setTrackTitle(playerService.getNowPlayingText());
                }
                int position = playerService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // A duration of -1 is shown as 0:00.
                int duration = playerService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Starts the one-second progress chain; progressUpdater ends it when playback
                // stops.
                if (playerService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is set on each update. Only user drags seek, and only while the
            // service still plays this playlist; the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser || playerService == null) {
                        return;
                    }
                    if (isPlaylistInService()) {
                        playerService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            });

            updatePlayPauseButtons(playerService.isPlaying());
        } else {
            // Without the service on this playlist, every control returns to the idle state and
            // the list is rebound.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetNowPlayingText();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        int playbackStateIndex;
        // State 1, playing, needs both the flag and the service playing this playlist. Anything
        // else is 0, which shows play and hides pause.
        if (!playing || !isPlaylistInService()) {
            playbackStateIndex = 0;
        } else {
            playbackStateIndex = 1;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playbackStateIndex != 0) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playbackStateIndex != 0) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String getSoundTypeName(int type) {
        String resultString;

        // Only the three RingtoneManager types used by setAsSound are accepted. Any other value
        // throws, so callers must pass one of these three.
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            resultString = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resultString = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resultString = getString(R.string.notification_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return resultString;
    }

    private void setAsSound(int index, int type) {
        // Checks run in order: storage mounted, a playlist, a valid index with an item, not a live
        // stream, and for ringtones a phone radio; each failure ends in a toast.
        // SetRingtoneService does the work and receives the item, the playlist folder and the
        // type.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.dev528355.app507036.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type))
            , Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so the text is saved with the state
        // and later checks in updateControls and AudioServiceReceiver see it.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String time) {
        // The label is cached after the first lookup; unlike titleView and seekBar, onStop does
        // not clear it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded on restart, based on the manager's stored status.
        // EXPANDED expands again and SAVED loads the saved file with the one-day limit; any other
        // status leaves the playlist as it is.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio603981_PlaylistManager.readStatus(this);
            switch (status) {
            case EXPANDED:
                expandPlaylist();
                break;
            case SAVED:
                loadPlaylist(86400000L);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when a lookup is running, so its absence after restore means
        // none was. The scroll offset is read from the live dialog and written only while the info
        // dialog is showing; onCreate reads it with a default of 0.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (infoDialogView != null) {
                View scrollView = infoDialogView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, infoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE, infoTitle);
        outState.putString(TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(TRACK_INFO_ARTIST, infoArtist);
        outState.putString(TRACK_INFO_YEAR, infoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept through a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private TrackInfoLoader pendingLoader;

    /**
     * The activity's playlist. It is null until built in onCreate or delivered by the manager, and
     * it may be replaced by the service's instance in onServiceConnected or by a newly loaded one,
     * so other code reads the field instead of keeping a copy.
     */
    private Playlist playlist;

    /**
     * Build a title for an individual audio track
     *
     * @param item an item describing the track
     * @return a formatted title for the track
     */
    private String buildTrackTitle(AudioItem item) {
        // The result is always the listening_to text wrapped around the built title. With a title,
        // any non-empty album, artist and year are added in parentheses, comma-separated in that
        // order: title "Song", album "Best" and year "1999" give "Song (Best, 1999)". Remote items
        // get a space and the URI appended. Without a title the URI alone is used, and a null item
        // gives the wrapper around an empty string.
        String titleStr = "";
        if (item != null) {
            String nameStr = item.title;
            if (nameStr != null && nameStr.length() > 0) {
                String albumStr = item.album;
                String artistStr = item.artist;
                String yearStr = item.year;
                boolean showAlbum = albumStr != null && albumStr.length() > 0;
                boolean showArtist = artistStr != null && artistStr.length() > 0;
                boolean showYear = yearStr != null && yearStr.length() > 0;

                if (showAlbum || showArtist || showYear) {
                    String extStr = nameStr + " (";
                    if (showAlbum) {
                        extStr += albumStr;
                        if (showArtist) {
                            extStr += ", " + artistStr;
                        }
                        if (showYear) {
                            extStr += ", " + yearStr;
                        }
                    } else if (showArtist) {
                        extStr += artistStr;
                        if (showYear) {
                            extStr += ", " + yearStr;
                        }
                    } else if (showYear) {
                        extStr += yearStr;
                    }

                    nameStr = extStr + ")";
                }

                titleStr = nameStr;
                if (item.isRemote()) {
                    if (titleStr.length() > 0) {
                        titleStr += " ";
                    }
                    titleStr += item.uri;
                }
            } else {
                String altStr = item.uri;
                if (altStr != null && altStr.length() > 0) {
                    titleStr = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, titleStr);
    }

    /*      Audio properties      */

    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /*      playlist              */

    private boolean refreshInProgress;
    /**
     * True for expandable playlists; it keeps the refresh item in the menu.
     */
    private boolean needRefresh;

    private void savePlaylist() {
        // The playlist reaches the manager through its static current-playlist slot, which must be
        // set before the SAVE intent starts, since the intent carries only the file name.
        Intent saveIntent = new Intent("com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.action.SAVE", null, this, Audio603981_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603981_playlist.json");
        Audio603981_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The maximum age travels as the MAX_AGE_MILLISECS extra, and the result comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent loadIntent = new Intent("com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.action.LOAD", null, this, Audio603981_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603981_playlist.json");
        loadIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        // The manager receives an empty named playlist with the current modes through its static
        // slot, along with the four resource array ids to fill it from. SAVE_AFTER_EXPANDING asks
        // it to save to the file that loadPlaylist reads. The refresh animation runs until
        // PLAYLIST_EXPANDED or an ERROR broadcast arrives.
        Intent expandIntent = new Intent("com.mivorio.dev528355.app507036.Audio603981.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio603981_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio603981/playlist_74";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio603981_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio603981_track_files);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio603981_track_titles);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio603981_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio603981_track_types);
        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603981_playlist.json");

        expandIntent.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; RecyclerView uses -1 for no position.
        if (position < 0) { return; }
        playTrack(position);
        getEventCategory();
        getString(R.string.Audio603981_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio603981");
    }

    /**
     * The running lookup. It is cancelled from the progress dialog or in onDestroy, and cleared
     * when results arrive.
     */
    TrackInfoTask trackInfoTask;

    // -----   internals   -------
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * Default tints, used until applyThemeColors sets the theme colours.
     */
    private int accentColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;

    /**
     * Background cache reconciliation task; onStop cancels and drops it.
     */
    private PlaylistCacheTask cacheTask;

    private AudioService playerService;

    private void restoreListPosition() {
        // Reads the position saved by saveListPosition from this activity's private preferences,
        // defaulting to 0, and jumps there without animation.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Refresh the list and start any pending auto-play
     */
    private void refreshList() {
        // Creates the adapter on first use and otherwise hands it the current playlist, then
        // restores the scroll. A pending auto-play runs only when the service exists and is
        // stopped, or paused on a different playlist, since && binds tighter than ||. For example,
        // a service paused on this same playlist gives false || (true && false), so nothing plays,
        // but the request is still used up.
        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
            this,
            this,
            this,
            playlist,
            R.layout.audio_list_row_audio603981
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());

                if (playerService.isStopped() || playerService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());

                if (playerService.isStopped() || playerService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                // Without any auto-play request there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void updateModeIcons() {
        // Both modes are read through the preference-first getters, so the icons show the saved
        // choice even before a playlist exists.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the drawable and uses the dimmer indicator tint; SHUFFLE keeps the
        // current drawable with the accent tint.
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int tint;
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = indicatorColor;
                break;
            case SHUFFLE:
                tint = accentColor;
                break;
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Switching to SHUFFLE reshuffles the activity playlist. The service's playlist gets the
        // mode too and is reshuffled only if its order differs from the activity's, or when there
        // is no activity playlist. The mode is then stored under PLAYLIST_MODE with commit, which
        // writes synchronously. A toast appears only for a non-empty message, so menu selections,
        // which pass null, stay silent.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = playerService != null ? playerService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean newPlaylist = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (newPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // Each mode gets its own drawable and tint. ALL_TRACKS first applies colorPrimary, but the
        // SRC_IN filter set after the switch replaces it with the accent colour.
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int tint;
            switch (mode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = indicatorColor;
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = accentColor;
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                tint = accentColor;
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the playlist, the icon and the REPEAT_MODE preference, in
        // that order; unlike shuffle, nothing is reordered.
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getAppPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener that tells them apart by the which argument;
        // dismissing the dialog without pressing a button calls the cancel listener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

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

    private void syncPlaylist(Playlist playlistToSync) {
        // Playlist.sync() runs first. When the service's playlist does not match the activity's
        // playlist field but is the same playlist, the current index is carried over and the
        // service's playback state is then copied. A different playlist in the service leaves
        // everything unchanged and returns without handing anything over.
        if (playerService != null && playlistToSync != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlistToSync)) {
                        return;
                    }
                    // The service playlist's index is trusted only if playlistToSync's item there
                    // is the one the service is playing. Otherwise the playing item is looked up in
                    // playlistToSync, first as an item and then by URI, giving -1 if it is not
                    // found.
                    int svcTrackIndex = servicePlaylist.getCurrentIndex();
                    if (svcTrackIndex == -1 || !AudioItem.areSame(playlistToSync.getItem(svcTrackIndex), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            svcTrackIndex = playlistToSync.indexOf(currentItem);
                            if (svcTrackIndex == -1) {
                                svcTrackIndex = playlistToSync.indexOfUri(currentItem.uri);
                            }
                        } else {
                            svcTrackIndex = -1;
                        }
                    }
                    if (playlistToSync.isValidIndex(svcTrackIndex)) {
                        playlistToSync.setCurrentIndex(svcTrackIndex);
                    }
                }
                // Reached both when the playlists match and after the index has been carried over.
                playlistToSync.playerState = playerService.getState();
            }
            // Also reached when the service had no playlist, which is then given playlistToSync
            // directly.
            playerService.setPlaylist(playlistToSync);
            playerService.retryCount = 0;
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // file at the service's path is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * @return the shared preferences holding the playlist modes.
     */
    private SharedPreferences getAppPrefs() {
        // A named preferences file rather than this activity's own, so any screen that opens this
        // name shares the same shuffle and repeat choices.
        return this.getSharedPreferences("com.mivorio.dev528355.app507036.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. loadRepeatMode defaults to OFF when nothing is stored, so
        // the fallbacks to the playlist, the service and OFF are reached only if getAppPrefs
        // returns null.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as for repeat: the stored preference first, defaulting to SEQUENTIAL, then
        // the playlist, the service and SEQUENTIAL only when there are no preferences.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getAppPrefs();
        // valueOf throws if the stored name is not a RepeatMode constant; setRepeatMode stores
        // mode.name(), so its own writes read back correctly.
        return settings != null ? Playlist.RepeatMode.valueOf(
        settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
        ) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getAppPrefs();
        // The shuffle mode is stored under the key PLAYLIST_MODE, and the same valueOf rule
        // applies.
        return settings != null ? Playlist.ShuffleMode.valueOf(
        settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
        ) : null;
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // A result of -1, meaning no row is fully visible, is stored as 0. When a playlist exists,
        // its player state and current index are saved alongside.
        int startPos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (startPos == -1) { startPos = 0; }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", startPos);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Reconciles the cache records with the files on disk and with playback for every track, off
     * the main thread. The activity field must be set before execute, and the loop stops early
     * once the task is cancelled. doInBackground returns whether any record changed, and
     * onPostExecute then redraws the list.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio603981 activity;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // A downloaded record whose file is missing loses its downloaded flag, and so does
                // every downloaded record when caching is disabled. A DOWNLOADED state without the
                // flag gets the flag if the file exists and becomes NONE otherwise.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    // currentItem only matters when the service plays this playlist; every use of
                    // isCurrent below is paired with samePlaylist.
                    AudioItem currentItem = samePlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileIsCached = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileIsCached) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileIsCached = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileIsCached) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are started when auto-download is on. PLAYING or
                                // STREAMING records for anything other than the service's current
                                // track on this playlist become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record is then set from the service: STREAMING
                            // or PLAYING while it plays, PAUSED while it is paused. A stopped
                            // service leaves the record as it is.
                            if (samePlaylist && isCurrent) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run, and playback states are
                    // left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileIsCached = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileIsCached) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileIsCached = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileIsCached) {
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task or a missing list
            // skips the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called by the track-info callbacks (Audio603981FileTrackInfoListener,
     * Audio603981FallbackTrackInfoRunnable) once the lookup has ended: the finished task is
     * dropped so cancelling has nothing left to stop.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * The lookup's item is used up and a new dialog starts at the top.
     */
    void prepareTrackInfoDialog() {
        pendingItem = null;
        infoScrollY = 0;
    }

    /**
     * The info dialog is made again, so onCreateDialog and onPrepareDialog show the new fields.
     */
    void updateTrackLabels() {
        // removeDialog discards the cached dialog instead of only hiding it, so the next
        // showDialog calls onCreateDialog again and infoDialogView is inflated anew.
        removeDialog(DIALOG_TRACK_INFORMATION);
    }
}
