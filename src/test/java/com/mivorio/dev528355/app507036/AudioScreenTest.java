/*
 * Exercises the playlist screen Audio603799 and its sibling screens under Robolectric, checking
 * what the user sees and what the audio service does. Each test opens a screen with the launcher's
 * intent. setUp binds one AudioService and one AudioCacheService into the application, so every
 * screen a test opens talks to that same pair, and assertions read playback state straight from
 * them. Robolectric only records started services, so after each user gesture a test calls
 * runServices to deliver the queued intents before it asserts. contextItem, loadThroughManager and
 * trackInfo wrap the common gestures, and several tests start local HTTP servers for remote
 * tracks, which they stop in finally blocks.
 */
package com.mivorio.dev528355.app507036;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The playlist screen Audio603799 as the launcher opens it, one test per job, and every screen the
 * launcher lists.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Action prefix of the Audio603799 playlist manager; appending "action.SAVE" gives the save
     * action that tests both send and expect back.
     */
    private static final String MANAGER = "com.mivorio.dev528355.app507036.Audio603799.PlaylistManager.";
    /**
     * Prefix shared by SetRingtoneService's extras and by the two broadcast actions it answers
     * with: RINGTONE_SET on success, ERROR on failure.
     */
    private static final String RINGTONE = "com.mivorio.dev528355.app507036.SetRingtoneService.";

    private Application app;
    /**
     * The service instances are made fresh for each test and shared by every screen that test
     * opens, because setUp registers their binders for binding.
     */
    private AudioService service;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every track plays for 65 seconds and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // setupService runs onCreate; the binder from onBind is then registered so a screen's
        // bindService reaches this very instance rather than a new one.
        service = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
        cache = Robolectric.setupService(AudioCacheService.class);
        // The cache binder is registered for the plain intent that names the class, as well as for
        // the component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    }

    /** The user's answer on the system's "modify system settings" page. */
    private void canWriteSettings(boolean allowed) {
        // Sets the write-settings app-op for this app's uid and package: MODE_ALLOWED when
        // allowed, MODE_ERRORED otherwise. Tests flip it between the ask and the result to play
        // the user's answer.
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Opens a screen with the intent the launcher sends. */
    private <T extends Activity> T open(Class<T> screen) {
        // setup runs create, start, postCreate, resume and visible, so the list is laid out and
        // its rows can be clicked; the intent carries only the component, as the launcher's does.
        ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent().setComponent(new ComponentName(app, screen))).setup();
        // Intents the screen started while being created, such as its playlist load, are delivered
        // before it is returned, so the list is already filled.
        runServices();
        return controller.get();
    }

    /**
     * Hands the started audio and cache intents to their services and the others to their
     * IntentServices (managers, cache files, downloads), as the system would.
     */
    private void runServices() {
        // Peeks first so the intent stays queued until a branch decides how to take it. The loop
        // runs until the queue is empty, including intents the just-run services started
        // themselves.
        for (Intent intent; (intent = shadowOf(app).peekNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // The audio service gets the intent just taken off the queue, always with start id
                // 1.
                service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                // A binding (no action) is answered by the binder setUp registers.
                if (shadowOf(app).getNextStartedService().getAction() != null) {
                    // The peeked intent is the same one just taken, so it is passed on here.
                    cache.onStartCommand(intent, 0, 1);
                }
            } else {
                // Any other component is treated as an IntentService: a new one is built, created
                // and made to handle the intent synchronously on this thread.
                shadowOf(app).getNextStartedService();
                try {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(android.app.IntentService.class), intent).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    // A component that is not a class on the test classpath fails the test.
                    throw new AssertionError(e);
                }
            }
            // Idling after each intent lets work posted to the main looper, such as broadcasts and
            // UI updates, land before the next intent is looked at.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final idle still runs posted work when the queue was empty from the start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent started for the given service, passing over others. */
    private Intent startedService(Class<?> service) {
        // Takes intents off the queue, so skipped ones are lost to later calls; returns null when
        // none matches, which refusesSoundsItCannotSet relies on.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String rowTitle(Activity screen, int row) {
        // getChildAt counts laid-out child views, so row is a position on screen and matches the
        // adapter position only while the list is unscrolled.
        return ((TextView) list(screen).getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    /** Long-presses a row and picks the context menu entry of the given group. */
    private void contextItem(Activity screen, int row, int group) {
        // The ContextMenuBuilder collects the entries the row's view adds when asked for its
        // context menu, with no long-press gesture needed.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list(screen).getChildAt(row).createContextMenu(menu);
        MenuItem found = null;
        // Entries are told apart by group id, not item id; if several share the group, the last
        // one wins.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                found = menu.getItem(i);
            }
        }
        assertNotNull("no context entry " + group, found);
        // The pick goes straight to the screen's handler, as the system does after a context menu
        // choice, and the idle lets what it posts run.
        screen.onContextItemSelected(found);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen's manager saves a playlist and loads it again; the load reaches the open screen. */
    private void loadThroughManager(AudioItem... items) {
        // SAVE writes the manager's static current playlist to the named file; the load intent
        // then reads that file back, and the result reaches the open screen once the main looper
        // idles.
        Audio603799_PlaylistManager.setCurrentPlaylist(new Playlist("Audio603799/playlist_4", "Audio603799/playlist_4", Arrays.asList(items)));
        Intent save = new Intent(MANAGER + "action.SAVE", null, app, Audio603799_PlaylistManager.class);
        // The file-name extra key is the same for every screen's manager, unlike the action
        // prefix.
        save.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603799_playlist.json");
        Robolectric.buildIntentService(Audio603799_PlaylistManager.class, save).create().handleIntent();
        Robolectric.buildIntentService(Audio603799_PlaylistManager.class,
                Audio603799_PlaylistManager.createLoadIntent(app, "Audio603799_playlist.json")).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTracksAndPlaysThem() {
        // The screen opens with three tracks and no current track.
        Audio603799 screen = open(Audio603799.class);
        assertEquals(3, list(screen).getAdapter().getItemCount());
        assertEquals("Tone A", rowTitle(screen, 0));
        assertEquals("Tone E", rowTitle(screen, 1));
        assertEquals("No track", text(screen, R.id.track_title));

        // Tapping the second row plays it; runServices carries the play intent to the shared
        // service.
        list(screen).getChildAt(1).performClick();
        runServices();
        assertTrue(service.isPlaying());
        assertEquals("Tone E", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The media info provider in setUp gives 65000 ms, shown as 1:05.
        assertEquals("1:05", text(screen, R.id.time_total));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Passing fromUser true makes the screen treat this as a user seek: 61000 ms reaches the
        // service and shows as 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(61000, service.getCurrentPosition());
        assertEquals("1:01", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Next from Tone E, the second row, plays the third track, Tone A5; prev then goes back to
        // Tone E.
        screen.findViewById(R.id.next).performClick();
        runServices();
        assertEquals("Tone A5", service.getCurrentItem().title);
        screen.findViewById(R.id.prev).performClick();
        runServices();
        assertEquals("Tone E", service.getCurrentItem().title);

        // Stop comes from the options menu and resets the current time to 0:00.
        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        assertTrue(service.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptBetweenVisits() {
        // Built by hand rather than with open so it can be paused, stopped and destroyed before
        // the second visit.
        ActivityController<Audio603799> first = Robolectric.buildActivity(Audio603799.class, new Intent().setComponent(new ComponentName(app, Audio603799.class))).setup();
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat needs two taps to reach repeating all tracks, as the toast after the second tap
        // shows.
        first.get().findViewById(R.id.indicator_repeat).performClick();
        first.get().findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        first.pause().stop().destroy();

        Audio603799 again = open(Audio603799.class);
        // The options menu is inflated and prepared by hand, so its checked items reflect the
        // modes the new screen read back.
        Menu menu = new MenuBuilder(again);
        again.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void setsRingtoneAfterAskingForPermissions() {
        // Storage is mounted and writing settings is refused, so the screen has to ask before it
        // can set anything.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(false);
        Audio603799 screen = open(Audio603799.class);

        // Group 1 on the second row is the ringtone entry; it shows a dialog whose positive button
        // opens the system settings page for a result.
        contextItem(screen, 1, 1);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((AlertDialog) ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The user allows the change there; the returned result then leads the screen to ask for
        // storage permission with request code 1.
        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Passing the grant back makes the screen start SetRingtoneService, which startedService
        // then picks out.
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });

        Intent set = startedService(SetRingtoneService.class);
        // Running the service answers with the success broadcast, after which a default ringtone
        // uri is set.
        assertEquals(RINGTONE + "RINGTONE_SET", runRingtoneService(set));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // A track that can't be read is reported as an error, and no sound is set.
        set.putExtra(RINGTONE + "AUDIO_ITEM", new AudioItem("tracks/missing.wav", "Missing", "", PlayerType.FILE));
        // The same intent is reused with only its item and type replaced; the alarm type keeps
        // this failure apart from the ringtone set above.
        set.putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        assertEquals(RINGTONE + "ERROR", runRingtoneService(set));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** Runs SetRingtoneService and returns the action of the broadcast it answers with. */
    private String runRingtoneService(Intent intent) {
        // A one-element array lets the anonymous receiver hand the action back to this method.
        final String[] answer = new String[1];
        IntentFilter filter = new IntentFilter(RINGTONE + "RINGTONE_SET");
        filter.addAction(RINGTONE + "ERROR");
        // The default category is added so the filter also matches answers that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                answer[0] = result.getAction();
            }
        };
        // Registered before the service runs, because handleIntent runs synchronously and may
        // broadcast at once.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // The idle delivers whatever LocalBroadcastManager posted; answer stays null if nothing
        // was sent.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering keeps receivers from piling up when a test calls this more than once.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return answer[0];
    }

    @Test
    public void refusesSoundsItCannotSet() {
        // Both permissions are granted up front, so only the storage state or the kind of track
        // can refuse.
        canWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio603799 screen = open(Audio603799.class);

        // Storage is unmounted after the screen opened, so the refusal comes from the menu choice;
        // group 3 is the alarm entry.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextItem(screen, 0, 3);
        assertEquals("No storage available to set the alarm sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A live stream replaces the list; group 2 is the notification-sound entry.
        loadThroughManager(new AudioItem("http://127.0.0.1:8000/live", "Live", "", PlayerType.STREAM));
        contextItem(screen, 0, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        // Neither refusal started SetRingtoneService at any point in the test.
        assertNull(startedService(SetRingtoneService.class));
    }

    @Test
    public void sharesATrack() {
        Audio603799 screen = open(Audio603799.class);
        // Group 4 on the second row shares Tone E through an ACTION_SEND with the listening text.
        contextItem(screen, 1, 4);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone E", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Picks "Track info" on a row and waits for the info dialog of that track. */
    private Dialog trackInfo(Activity screen, int row, String title) throws InterruptedException {
        // Group 6 is the track-info entry. The info may be read off the main thread, so the loop
        // below polls for the dialog.
        contextItem(screen, row, 6);
        Dialog dialog = null;
        // Polls every 10 ms for up to 500 rounds, about five seconds, until the latest dialog is
        // showing with a title starting with the wanted one; a showing dialog without the title
        // view does not end the wait.
        for (int i = 0; i < 500 && ((dialog = ShadowDialog.getLatestDialog()) == null || !dialog.isShowing()
                || dialog.findViewById(R.id.title_text) == null || !text(dialog, R.id.title_text).startsWith(title)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only showing is asserted after the wait, so callers check the title and other text
        // themselves.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTrackInfoForAnAssetAndALiveStream() throws Exception {
        Audio603799 screen = open(Audio603799.class);
        // An asset's dialog shows its description and hides the stream status line.
        Dialog asset = trackInfo(screen, 0, "Tone A");
        assertEquals("Tone A", text(asset, R.id.title_text));
        assertEquals("440 Hz, two seconds", text(asset, R.id.description_text));
        assertEquals(View.GONE, asset.findViewById(R.id.shoutcast_text).getVisibility());

        // Port 0 picks a free port. The page answers with a comma list whose last field, Evening
        // Song, is what the stream dialog's title ends with.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Evening Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            // Robolectric's managed dialogs are prepared only when made, so the stream's dialog is
            // looked at on a second screen.
            Audio603799 second = open(Audio603799.class);
            // The stream points at /live on this server; the dialog can only learn Evening Song
            // from the /7.html page on the same host and port.
            loadThroughManager(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Radio", "", PlayerType.STREAM));
            Dialog stream = trackInfo(second, 0, "Radio");
            assertTrue(text(stream, R.id.title_text).endsWith("Evening Song"));
            assertTrue(text(stream, R.id.shoutcast_text).startsWith("Stream is online"));
        } finally {
            // stop(0) shuts the server down at once, even when an assertion above failed.
            server.stop(0);
        }
    }

    @Test
    public void downloadsATrackToTheCache() {
        // The screen first gets a single remote track; group 12 on it is the download entry.
        Audio603799 screen = open(Audio603799.class);
        loadThroughManager(new AudioItem("http://127.0.0.1:8000/song.mp3", "Song", "", PlayerType.FILE));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(screen, 0, 12);
        // The downloader is only looked up, never run, so nothing listens on port 8000 and nothing
        // needs to.
        Intent download = startedService(FileDownloader.class);
        assertEquals("http://127.0.0.1:8000/song.mp3", download.getStringExtra("com.mivorio.dev528355.app507036.extra.FROM_URI"));
    }

    @Test
    public void takesThePlaylistItsManagerLoadsAndHandsItBack() {
        // After the load the list shows the one saved track, and the screen hands the playlist
        // back to its manager with a SAVE.
        Audio603799 screen = open(Audio603799.class);
        loadThroughManager(new AudioItem("tracks/tone_880.wav", "Saved tone", "kept by the manager", PlayerType.FILE));
        assertEquals(1, list(screen).getAdapter().getItemCount());
        assertEquals("Saved tone", rowTitle(screen, 0));
        Intent save = startedService(Audio603799_PlaylistManager.class);
        assertEquals(MANAGER + "action.SAVE", save.getAction());
        assertEquals("Saved tone", Audio603799_PlaylistManager.getCurrentPlaylist().getItem(0).title);
    }

    @Test
    public void showsTheAd() {
        Audio603799 screen = open(Audio603799.class);
        // The ad container holds exactly one child once the screen is up.
        assertEquals(1, ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void everyListedScreenShowsItsTracks() throws ClassNotFoundException {
        // Every class in the launcher's array is opened in turn, so any screen that fails to open
        // fails the test. Only screens whose simple name starts with Audio must show tracks, in
        // the adapter and as laid-out rows.
        for (String name : app.getResources().getStringArray(R.array.activity_000_classes)) {
            Activity screen = open(Class.forName(name).asSubclass(Activity.class));
            RecyclerView tracks = list(screen);
            if (screen.getClass().getSimpleName().startsWith("Audio")) {
                assertTrue(name, tracks.getAdapter().getItemCount() > 0);
                assertTrue(name, tracks.getChildCount() > 0);
            }
        }
    }

    /** A screen made as a MivorioAudioActivity subclass reaches its own manager and track-info callbacks. */
    @Test
    public void subclassScreenUsesItsOwnManagerAndCallbacks() throws Exception {
        // Audio603803 shows the description of its own second track through its own track-info
        // callback.
        Audio603803 screen = open(Audio603803.class);
        Dialog asset = trackInfo(screen, 0, "Tone E");
        assertEquals("660 Hz, three seconds", text(asset, R.id.description_text));

        Audio603803_PlaylistManager.setCurrentPlaylist(new Playlist("test", "Audio603803/playlist_5",
                Arrays.asList(new AudioItem("tracks/tone_440.wav", "Saved tone", "", PlayerType.FILE))));
        // Its own manager, with its own action prefix and file name, saves and reloads a playlist
        // that then reaches this screen.
        Intent save = new Intent(Audio603803_PlaylistManager.getActionPrefix() + "action.SAVE", null, app, Audio603803_PlaylistManager.class);
        save.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", "Audio603803_playlist.json");
        Robolectric.buildIntentService(Audio603803_PlaylistManager.class, save).create().handleIntent();
        Robolectric.buildIntentService(Audio603803_PlaylistManager.class,
                Audio603803_PlaylistManager.createLoadIntent(app, "Audio603803_playlist.json")).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved tone", rowTitle(screen, 0));
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheTappedOne() {
        Audio603799 screen = open(Audio603799.class);
        // Shuffle is turned on once and stays on for both taps.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // Two taps: only one track can stand first in a single shuffle order.
        for (int row = 0; row < 2; row++) {
            list(screen).getChildAt(row).performClick();
            runServices();
            Set<String> played = new HashSet<String>();
            // Each track lasts 65 s; idling the main looper that long lets the finished track hand
            // over to the next in the shuffle order, until playback stops. A title seen twice
            // makes add return false and fails the test.
            while (service.isPlaying()) {
                assertTrue(played.add(service.getCurrentItem().title));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
            }
            // All three tracks played exactly once, whichever row started the round.
            assertEquals(3, played.size());
        }
    }

    @Test
    public void tappingTheNotificationOpensThePlayingScreen() throws Exception {
        Audio603799 screen = open(Audio603799.class);
        list(screen).getChildAt(1).performClick();
        runServices();
        // The foreground notification's content intent is sent directly; what it starts must be
        // this screen class with fromNotification set.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Audio603799.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aSeekMovesTheTimeOnEveryScreenOfThePlaylist() {
        Audio603799 screen = open(Audio603799.class);
        // Two instances of the same screen; a seek on one must reach the other through the shared
        // service.
        Audio603799 other = open(Audio603799.class);
        list(screen).getChildAt(1).performClick();
        runServices();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // 30000 ms shows as 0:30 on the screen that did not seek.
        assertEquals("0:30", text(other, R.id.time_current));
    }

    @Test
    public void aFailedCopyLeavesNoMediaStoreRow() throws Exception {
        // Everything setting a ringtone needs is allowed, so only the copy can fail; the server
        // answers every path with 404 and no body.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            Audio603799 screen = open(Audio603799.class);
            loadThroughManager(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/gone.mp3", "Gone", "", PlayerType.FILE));
            contextItem(screen, 0, 1);
            // Group 1 on the only row leads to the error broadcast because the track could not be
            // fetched.
            assertEquals(RINGTONE + "ERROR", runRingtoneService(startedService(SetRingtoneService.class)));
        } finally {
            server.stop(0);
        }
        // The resolver shadow records the inserts and deleted uris of the whole test.
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // Any row the copy made is gone again.
        assertEquals(resolver.getInsertStatements().size(), resolver.getDeletedUris().size());
        // No default ringtone was left behind by the failed attempt.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** On MivorioAudioActivity screens each value of a tagged file shows under its own heading. */
    @Test
    public void subclassTrackInfoShowsEachValueUnderItsHeading() throws Exception {
        // Every asset the screens open reads as the same tagged file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tagged");
        // Every descriptor maps to the data source named tagged, so the metadata added below is
        // what any asset reads.
        DataSource tagged = DataSource.toDataSource("tagged");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");

        // Audio603806 shows artist, album and genre under their own headings, hides the year and
        // keeps the track's description; each dialog is awaited by the track's own title, not the
        // tagged title Song.
        Dialog genre = trackInfo(open(Audio603806.class), 0, "Tone 440 Hz");
        assertEquals("Singer", text(genre, R.id.artist_text));
        assertEquals("Record", text(genre, R.id.album_text));
        assertEquals("Pop", text(genre, R.id.genre_text));
        assertEquals(View.GONE, genre.findViewById(R.id.year_text).getVisibility());
        assertEquals("A 440 Hz tone", text(genre, R.id.description_text));

        // Audio603834 shows the year and hides the genre.
        Dialog year = trackInfo(open(Audio603834.class), 0, "Tone 440 Hz");
        assertEquals("1999", text(year, R.id.year_text));
        assertEquals(View.GONE, year.findViewById(R.id.genre_text).getVisibility());

        // Audio603825 shows the genre and the asset path and hides the description.
        Dialog location = trackInfo(open(Audio603825.class), 0, "Tone 440 Hz");
        assertEquals("Pop", text(location, R.id.genre_text));
        assertEquals("tracks/tone_440.wav", text(location, R.id.url_text));
        assertEquals(View.GONE, location.findViewById(R.id.description_text).getVisibility());
    }

    /** A server on 127.0.0.1 sending 2000-byte tracks; a request for a path that has a latch waits for it halfway. */
    private static HttpServer trackServer(Map<String, CountDownLatch> held) throws IOException {
        // Each response declares 2000 bytes and sends them in two halves of 1000, flushing the
        // first so the client can see a download under way.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2000);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.getResponseBody().flush();
            try {
                // Only paths with a latch pause; the wait is capped at five seconds so a latch
                // that is never released cannot block the server thread for good.
                if (held.containsKey(exchange.getRequestURI().getPath())) {
                    held.get(exchange.getRequestURI().getPath()).await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the second half is still sent.
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write(new byte[1000]);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Like loadThroughManager, for any screen: its own manager saves a playlist of the items and loads it again. */
    private void loadThroughOwnManager(Activity screen, AudioItem... items) throws Exception {
        // Finds the manager by the screen's class name plus _PlaylistManager and calls its static
        // setCurrentPlaylist, getActionPrefix and createLoadIntent through reflection, since each
        // screen has its own manager class.
        String name = screen.getClass().getSimpleName();
        Class<? extends IntentService> manager = Class.forName(screen.getClass().getName() + "_PlaylistManager").asSubclass(IntentService.class);
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, new Playlist(name, name + "/playlist_4", Arrays.asList(items)));
        Intent save = new Intent(manager.getDeclaredMethod("getActionPrefix").invoke(null) + "action.SAVE", null, app, manager);
        save.putExtra("com.mivorio.dev528355.app507036.PlaylistManager.extra.FILENAME", name + "_playlist.json");
        Robolectric.buildIntentService(manager, save).create().handleIntent();
        Robolectric.buildIntentService(manager, (Intent) manager.getDeclaredMethod("createLoadIntent", Context.class, String.class)
                .invoke(null, app, name + "_playlist.json")).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to about five seconds, idling the main looper between tries so posted work
        // can run, then fails if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** "Download and play" on a remote track, on a whole screen and on a MivorioAudioActivity one, plays the downloaded file. */
    @Test
    public void downloadThenPlayPlaysTheCachedFile() throws Exception {
        // The provider records every data source the player opens, so the last entry shows which
        // file played.
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(65000, 0);
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An empty map means no latches, so every track is sent whole at once.
        HttpServer server = trackServer(Collections.emptyMap());
        try {
            for (Class<? extends Activity> screenClass : Arrays.asList(Audio603799.class, Audio603803.class)) {
                // Each screen class gets its own path, so one class's cached file cannot serve the
                // other.
                String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + screenClass.getSimpleName() + ".mp3";
                Activity screen = open(screenClass);
                loadThroughOwnManager(screen, new AudioItem(url, "Song", "", PlayerType.FILE));
                // Group 11 is download-and-play; runServices carries the download through the
                // cache service and the play that follows it.
                contextItem(screen, 0, 11);
                runServices();
                assertTrue(service.isPlaying());
                // The player's last source is the cache file for the URL, not the URL itself.
                assertEquals(DataSource.toDataSource(cache.getFilePath(url)), played.get(played.size() - 1));
            }
        } finally {
            server.stop(0);
        }
    }

    /** Cancelling a slow download leaves no file, and the download queued behind it still completes. */
    @Test
    public void cancelledDownloadLeavesNoFileAndTheQueuedOneCompletes() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A concurrent map, because the server's handler thread reads it while the test thread
        // writes.
        Map<String, CountDownLatch> held = new ConcurrentHashMap<>();
        HttpServer server = trackServer(held);
        try {
            for (Class<? extends Activity> screenClass : Arrays.asList(Audio603799.class, Audio603803.class)) {
                String slowPath = "/" + screenClass.getSimpleName() + "-slow.mp3", nextPath = "/" + screenClass.getSimpleName() + "-next.mp3";
                // Both tracks stop halfway until their own latch is released.
                held.put(slowPath, new CountDownLatch(1));
                held.put(nextPath, new CountDownLatch(1));
                String slow = "http://127.0.0.1:" + server.getAddress().getPort() + slowPath;
                String next = "http://127.0.0.1:" + server.getAddress().getPort() + nextPath;
                Activity screen = open(screenClass);
                loadThroughOwnManager(screen, new AudioItem(slow, "Slow", "", PlayerType.FILE), new AudioItem(next, "Next", "", PlayerType.FILE));
                // Group 12 on each row queues one download; the two FileDownloader intents then go
                // to a single service instance with start ids 1 and 2, as the system does for a
                // running service.
                contextItem(screen, 0, 12);
                contextItem(screen, 1, 12);
                ServiceController<FileDownloader> downloader =
                        Robolectric.buildService(FileDownloader.class, startedService(FileDownloader.class)).create().startCommand(0, 1);
                downloader.withIntent(startedService(FileDownloader.class)).startCommand(0, 2);
                // The slow download has reached its held half.
                waitFor(() -> cache.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);

                // Group 13 on the slow row cancels it, and the cancel reaches the same downloader
                // as start id 3.
                contextItem(screen, 0, 13);
                downloader.withIntent(startedService(FileDownloader.class)).startCommand(0, 3);
                if (shadowOf(downloader.get()).isStoppedBySelf()) {
                    // The system ends a service that stopped itself, with the intents it queued.
                    downloader.destroy();
                }
                // Releasing the second half lets the slow read finish; the cancel must still leave
                // it CANCELLED with no file on disk.
                held.get(slowPath).countDown();
                waitFor(() -> cache.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
                assertFalse(new File(cache.getFilePath(slow)).exists());
                // One cancel gives back one download's count: the queued one keeps the notification.
                assertFalse(shadowOf(cache).isForegroundStopped());

                // The queued download, held until now, completes and is written, and only then
                // does the cache service leave the foreground.
                held.get(nextPath).countDown();
                waitFor(() -> cache.getCacheItem(next).state == CacheItem.CacheState.DOWNLOADED);
                assertTrue(new File(cache.getFilePath(next)).exists());
                assertTrue(shadowOf(cache).isForegroundStopped());
                // Destroyed before the next screen class so each round gets a fresh downloader.
                downloader.destroy();
            }
        } finally {
            server.stop(0);
        }
    }

    /** The context menu plays a track, then offers to pause it, to resume it once paused, and to stop it. */
    @Test
    public void contextMenuPlaysPausesResumesAndStops() {
        Audio603799 screen = open(Audio603799.class);
        // Groups 14, 16, 15 and 17 on the same row play, pause, resume and stop in that order,
        // each delivered to the shared service by runServices.
        contextItem(screen, 1, 14);
        runServices();
        assertTrue(service.isPlaying());
        contextItem(screen, 1, 16);
        runServices();
        assertTrue(service.isPaused());
        contextItem(screen, 1, 15);
        runServices();
        assertTrue(service.isPlaying());
        contextItem(screen, 1, 17);
        runServices();
        assertTrue(service.isStopped());
    }

    /** Next into a track the player cannot open leaves "Cannot play" and its title on the screen. */
    @Test
    public void nextIntoATrackThatCannotPlayShowsTheError() throws Exception {
        // Only this URL throws on opening, so the first track plays and moving to the second
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/broken.mp3"), new IOException("unreadable"));
        for (Class<? extends Activity> screenClass : Arrays.asList(Audio603799.class, Audio603803.class)) {
            Activity screen = open(screenClass);
            loadThroughOwnManager(screen, new AudioItem("tracks/tone_440.wav", "Tone", "", PlayerType.FILE),
                    new AudioItem("http://localhost/broken.mp3", "Broken", "", PlayerType.FILE));
            list(screen).getChildAt(0).performClick();
            runServices();
            screen.findViewById(R.id.next).performClick();
            runServices();
            // The failed open leaves the service stopped and the screen naming the track it could
            // not play.
            assertTrue(service.isStopped());
            assertEquals("Cannot play Broken", text(screen, R.id.track_title));
        }
    }

    /**
     * A screen made again (a rotation) while an asset's track info is still being read, with its
     * manager still loading the playlist, restores the progress dialog and then shows the info.
     */
    @Test
    public void trackInfoPendingOverARecreationWhileThePlaylistLoadsShowsTheInfo() throws Exception {
        // Every descriptor read waits on this latch, for up to five seconds, so the info read
        // stays pending across the recreation.
        CountDownLatch read = new CountDownLatch(1);
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                read.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "tone";
        });
        Intent launch = new Intent().setComponent(new ComponentName(app, Audio603804.class));
        ActivityController<Audio603804> first = Robolectric.buildActivity(Audio603804.class, launch).setup();
        runServices();
        // The first screen starts reading the info of row 0, which now blocks on the latch.
        contextItem(first.get(), 0, 6);
        Bundle state = new Bundle();
        first.saveInstanceState(state);
        // Robolectric keeps the dialogs a screen shows out of its saved state; Android saves the
        // showing progress dialog under these keys.
        int working = shadowOf(first.get()).getLastShownDialogId();
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] { working });
        dialogs.putBundle("android:dialog_" + working, shadowOf(first.get()).getDialogById(working).onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        // The first screen is torn down while the read is still held.
        first.pause().stop().destroy();

        // Writing LOADING under the manager's status key makes the new screen see a playlist load
        // still in progress.
        app.getSharedPreferences("com.mivorio.dev528355.app507036.Audio603804.PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString(Audio603804_PlaylistManager.STATUS_KEY, "LOADING").commit();
        // Built step by step so restoreInstanceState receives the bundle holding the saved
        // progress dialog; no services are run for the new screen.
        Robolectric.buildActivity(Audio603804.class, launch).create(state).start().restoreInstanceState(state).postCreate(state).resume().visible();
        // Only now is the read released, and the info dialog must then appear on the new screen.
        read.countDown();
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && text(ShadowDialog.getLatestDialog(), R.id.title_text).startsWith("Tone 440 Hz"));
    }

    /**
     * A screen launched with an AutoPlayTrack plays that track. Paused and then recreated (rotated),
     * it stays paused where it was instead of playing the track again, and a new launch asking for
     * another track plays that one.
     */
    @Test
    public void anAutoPlayTrackPlaysOnceAcrossARecreation() {
        // Covers three screen classes. AutoPlayTrack 1 makes each play its second row as soon as
        // it opens.
        for (Class<? extends Activity> screenClass : Arrays.asList(Audio603799.class, Audio603803.class, Audio603941.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass,
                    new Intent().setComponent(new ComponentName(app, screenClass)).putExtra("AutoPlayTrack", 1)).setup();
            runServices();
            assertTrue(screenClass.getSimpleName(), service.isPlaying());
            String second = rowTitle(controller.get(), 1);
            assertEquals(second, service.getCurrentItem().title);
            // Seeking to 30000 ms before pausing gives a position the recreation must keep.
            service.seekTo(30000);
            controller.get().findViewById(R.id.pause).performClick();
            runServices();
            assertTrue(service.isPaused());

            // recreate saves state and builds a new screen from the same intent, which still
            // carries AutoPlayTrack, yet the track must stay paused at 30000 ms.
            controller.recreate();
            runServices();
            assertTrue(screenClass.getSimpleName(), service.isPaused());
            assertEquals(second, service.getCurrentItem().title);
            assertEquals(30000, service.getCurrentPosition());

            // A new launch with AutoPlayTrack 0 plays the first row instead.
            ActivityController<? extends Activity> again = Robolectric.buildActivity(screenClass,
                    new Intent().setComponent(new ComponentName(app, screenClass)).putExtra("AutoPlayTrack", 0)).setup();
            runServices();
            assertTrue(service.isPlaying());
            assertEquals(rowTitle(again.get(), 0), service.getCurrentItem().title);
            // Both screens are torn down before the next class, since the service stays shared
            // across rounds.
            controller.pause().stop().destroy();
            again.pause().stop().destroy();
        }
    }

    /** Audio603956 shares a track with its year once, not again in place of the genre. */
    @Test
    public void sharedTextNamesTheYearOnce() throws Exception {
        Audio603956 screen = open(Audio603956.class);
        AudioItem song = new AudioItem("tracks/tone_440.wav", "Song", "", PlayerType.FILE);
        // The year is set on the item itself and must appear once in the shared text.
        song.year = "1999";
        loadThroughOwnManager(screen, song);
        // Group 4 is the share entry; its text carries the title and the year in parentheses.
        contextItem(screen, 0, 4);
        assertEquals("Listening to Song (1999)", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A reloaded list in which the playing track moved keeps that track current: pause and play resume it. */
    @Test
    public void aReloadedListWhoseTrackMovedResumesThePlayingTrack() {
        Audio603799 screen = open(Audio603799.class);
        // Tone E, the second row, starts playing before the list is reloaded.
        list(screen).getChildAt(1).performClick();
        runServices();
        // The reloaded list moves Tone E to the end. Pause and then play must resume Tone E, not
        // the track that now sits at its old position.
        loadThroughManager(new AudioItem("tracks/tone_880.wav", "Tone A5", "", PlayerType.FILE),
                new AudioItem("tracks/tone_440.wav", "Tone A", "", PlayerType.FILE),
                new AudioItem("tracks/tone_660.wav", "Tone E", "", PlayerType.FILE));

        screen.findViewById(R.id.pause).performClick();
        runServices();
        screen.findViewById(R.id.play).performClick();
        runServices();
        assertEquals("Tone E", service.getCurrentItem().title);
    }
}
