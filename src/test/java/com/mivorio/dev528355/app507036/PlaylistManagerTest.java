/*
 * Drives the playlist managers through the intents a screen would send, with a local HTTP server
 * supplying the playlist links to expand. A fresh manager instance handles each intent and its
 * broadcasts reach a local receiver only after the main looper is idled, so handle() clears, runs
 * and idles in that order. The static arrays field feeds TestManager's resources and the static
 * current playlist is shared by all instances, so setUp resets both. Later tests find every
 * manager in the manifest and run one check on each through reflection.
 */
package com.mivorio.dev528355.app507036;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * Audio603799's playlist manager driven by the intents its screen sends. The track arrays come from
 * a test manager whose resources answer four test ids, so a playlist link can name the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of every extra name, such as EXTRA + "STATUS" for the status the receivers read.
	 */
	private static final String EXTRA = "com.mivorio.dev528355.app507036.PlaylistManager.extra.";
	private static final String FILENAME = "Audio603799_playlist.json";
	/**
	 * Resource ids that TestManager maps to rows of arrays; TITLES = 2 reads arrays[1], the titles
	 * row.
	 */
	private static final int FILES = 1, TITLES = 2, DESCRIPTIONS = 3, TYPES = 4;
	/**
	 * Static because TestManager is built by Robolectric and has no reference to the test
	 * instance.
	 */
	private static String[][] arrays;

	private HttpServer server;
	private String base;
	private final List<String> broadcasts = new ArrayList<String>();
	private Context context;

	/** The manager with the track arrays given by the test. */
	public static class TestManager extends Audio603799_PlaylistManager {
		@Override
		public Resources getResources() {
			// Only getStringArray is replaced; everything else still resolves through the real
			// assets. An id outside 1 to 4 falls outside arrays and throws.
			Resources real = super.getResources();
			return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					return arrays[id - 1];
				}
			};
		}
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The current playlist is static, so a value left by an earlier test would otherwise leak
		// in.
		Audio603799_PlaylistManager.setCurrentPlaylist(null);
		// Port 0 lets the system pick a free port, which is read back below to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A one-entry PLS link; the expand test expects its single entry to become a STREAM item
		// titled Live.
		serve("/radio.pls", "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:1/live\nTitle1=Live\nLength1=-1\n");
		// An M3U link whose one entry is relative; it is expected to resolve against the server,
		// giving base + "/tone.wav".
		serve("/list.m3u", "#EXTM3U\n#EXTINF:12,Tone\ntone.wav\n");
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Rows are files, titles, descriptions and types: track 0 is a plain file, tracks 1 and 2
		// are playlist links the manager must expand.
		arrays = new String[][] {
				{"tracks/tone_440.wav", base + "/radio.pls", base + "/list.m3u"},
				{"A", "Radio", "List"},
				{"a", "r", "l"},
				{"file", "playlist", "playlist"}};
		String prefix = Audio603799_PlaylistManager.getActionPrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter();
		// Adding the default category lets broadcasts that carry it still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + name);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// Records each broadcast as its name after the prefix plus any STATUS, for example
				// "ERROR ERROR_LOADING".
				broadcasts.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void serve(String path, final String body) {
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			// The length sent equals the body size, and closing the stream ends the exchange.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
	}

	private static Intent intent(String action) {
		// The explicit component is TestManager, so the test's arrays are the ones read.
		return new Intent(Audio603799_PlaylistManager.getActionPrefix() + "action." + action, null,
				RuntimeEnvironment.getApplication(), TestManager.class);
	}

	private static Intent expandIntent(boolean save) {
		// SAVE_AFTER_EXPANDING decides whether PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", FILES).putExtra(EXTRA + "TITLES_RES_ID", TITLES)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS).putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES)
				.putExtra(EXTRA + "FILENAME", FILENAME).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
	}

	/** Runs one intent through a fresh manager and returns the broadcasts it sent. */
	private List<String> handle(Intent intent) {
		broadcasts.clear();
		// handleIntent runs the intent on the test thread; the broadcasts sent there are only
		// delivered once the main looper is idled.
		Robolectric.buildIntentService(TestManager.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		// A copy is returned so a later clear() does not empty a list a test still holds.
		return new ArrayList<String>(broadcasts);
	}

	private static Playlist screenPlaylist() {
		// A new playlist with an empty track list each time; the managers are expected to keep its
		// id through saving and loading.
		return new Playlist("Audio603799/playlist_4", "Audio603799/playlist_4", Collections.<AudioItem>emptyList());
	}

	private PlaylistStatus status() {
		return Audio603799_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
	}

	@Test
	public void expandsLinksSavesAndLoadsAgain() {
		Audio603799_PlaylistManager.setCurrentPlaylist(screenPlaylist());

		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent(true)));
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist expanded = Audio603799_PlaylistManager.getCurrentPlaylist();
		// Three tracks: the file stays as is, radio.pls becomes its one stream and list.m3u
		// becomes its one track.
		assertEquals(3, expanded.size());
		assertEquals("tracks/tone_440.wav", expanded.getUri(0));
		assertEquals("http://127.0.0.1:1/live", expanded.getUri(1));
		assertEquals("Live", expanded.getItem(1).title);
		assertEquals(PlayerType.STREAM, expanded.getItem(1).type);
		assertEquals(base + "/tone.wav", expanded.getUri(2));
		assertEquals("Tone", expanded.getItem(2).title);
		assertEquals(PlayerType.FILE, expanded.getItem(2).type);

		// Clearing the current playlist makes the load below come from the saved file and not from
		// memory.
		Audio603799_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(List.of("PLAYLIST_LOADED"),
				handle(Audio603799_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), FILENAME)));
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist loaded = Audio603799_PlaylistManager.getCurrentPlaylist();
		assertEquals("Audio603799/playlist_4", loaded.id);
		assertEquals(3, loaded.size());
		assertEquals(PlayerType.STREAM, loaded.getItem(1).type);
		assertEquals(base + "/tone.wav", loaded.getUri(2));
	}

	@Test
	public void loadFailuresEndInTheirStatus() {
		// A LOAD with no FILENAME extra fails as ERROR_LOADING.
		assertEquals(List.of("ERROR ERROR_LOADING"), handle(intent("LOAD")));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());


		// A copy saved two days ago is stale under the default max age of one day, fresh without one.
		Audio603799_PlaylistManager.setCurrentPlaylist(screenPlaylist());
		handle(intent("SAVE").putExtra(EXTRA + "FILENAME", FILENAME));
		// 2 * 86400000 ms is 48 hours, older than the one-day default.
		new File(context.getFilesDir(), FILENAME).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		Audio603799_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle(intent("LOAD").putExtra(EXTRA + "FILENAME", FILENAME)));
		assertEquals(PlaylistStatus.STALE, status());
		// A stale copy is reported but not installed as the current playlist.
		assertNull(Audio603799_PlaylistManager.getCurrentPlaylist());
		// The intent from createLoadIntent accepts the same 48-hour-old file.
		assertEquals(List.of("PLAYLIST_LOADED"),
				handle(Audio603799_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), FILENAME)));
	}

	@Test
	public void cancelNothingToSaveAndFailedLinkEndInTheirStatus() throws Exception {
		// The cancel arrives while the expander fetches a link; the load after it is cancelled too.
		final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
		// This handler signals that the fetch arrived, then holds the response for up to 5 s until
		// released, so the cancel can land mid-expansion.
		server.createContext("/slow.pls", exchange -> {
			requested.countDown();
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(200, 0);
			exchange.close();
		});
		arrays[0][1] = base + "/slow.pls";
		Audio603799_PlaylistManager.setCurrentPlaylist(screenPlaylist());
		// One manager instance handles both intents below, so the cancel it receives also applies
		// to the LOAD that follows.
		final TestManager manager = Robolectric.buildIntentService(TestManager.class).create().get();
		broadcasts.clear();
		// onHandleIntent runs on a separate thread because it blocks on the slow link while this
		// thread sends the cancel.
		Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent(true)));
		worker.start();
		requested.await(5, TimeUnit.SECONDS);
		// The cancel goes through onStartCommand, the path a started service receives it on while
		// its worker is busy.
		manager.onStartCommand(intent("CANCEL"), 0, 1);
		release.countDown();
		// The join is bounded so a manager that ignores the cancel still lets the test finish and
		// fail on the assertions.
		worker.join(5000);
		manager.onHandleIntent(intent("LOAD").putExtra(EXTRA + "FILENAME", FILENAME));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"), broadcasts);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

		Audio603799_PlaylistManager.setCurrentPlaylist(null);
		// With no current playlist there is nothing to save or expand, so both end in their error
		// status.
		assertEquals(List.of("ERROR ERROR_SAVING"), handle(intent("SAVE").putExtra(EXTRA + "FILENAME", FILENAME)));
		assertEquals(List.of("ERROR ERROR_EXPANDING"), handle(expandIntent(true)));

		// A link the server does not know fails the expansion; the screen's playlist stays.
		Audio603799_PlaylistManager.setCurrentPlaylist(screenPlaylist());
		// gone.pls has no handler on the server, so fetching it gets an error response.
		arrays[0][1] = base + "/gone.pls";
		assertEquals(List.of("ERROR ERROR_EXPANDING"), handle(expandIntent(true)));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		// The failed expansion leaves the screen's empty playlist as the current one.
		assertEquals(0, Audio603799_PlaylistManager.getCurrentPlaylist().size());
	}

	/**
	 * Every manager in the manifest reports a missing file, then expands (a framework string array
	 * stands for the four track arrays), saves and loads again, by its own prefix and stored status.
	 */
	@Test
	public void everyManagerLoadsExpandsAndSaves() throws Exception {
		int managers = 0;
		// Managers are found by the _PlaylistManager suffix on the service names declared in the
		// manifest.
		for (ServiceInfo service : context.getPackageManager().getPackageInfo(context.getPackageName(),
				PackageManager.GET_SERVICES).services) {
			if (!service.name.endsWith("_PlaylistManager")) {
				continue;
			}
			managers++;
			Class<? extends IntentService> type = Class.forName(service.name).asSubclass(IntentService.class);
			Method load = type.getDeclaredMethod("createLoadIntent", Context.class, String.class);
			// readStatus is looked up with a ContextWrapper parameter; the application context
			// passed below is one.
			Method status = type.getDeclaredMethod("readStatus", ContextWrapper.class);
			Method current = type.getDeclaredMethod("getCurrentPlaylist");
			Method setCurrent = type.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
			for (Method method : new Method[] {load, status, current, setCurrent}) {
				// setAccessible lets the reflective calls reach these methods even if they are not
				// public.
				method.setAccessible(true);
			}
			String prefix = (String) type.getDeclaredMethod("getActionPrefix").invoke(null);
			final List<String> received = new ArrayList<String>();
			IntentFilter filter = new IntentFilter();
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(prefix + "broadcast." + name);
			}
			LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					received.add(intent.getAction().substring(prefix.length() + "broadcast.".length()));
				}
			}, filter);
			// A file that does not exist must produce PLAYLIST_NOT_LOADED and a NOT_FOUND status.
			Robolectric.buildIntentService(type, (Intent) load.invoke(null, context, "missing.json")).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(service.name, List.of("PLAYLIST_NOT_LOADED"), received);
			assertEquals(service.name, PlaylistStatus.NOT_FOUND, status.invoke(null, context));
			received.clear();
			setCurrent.invoke(null, screenPlaylist());
			// The same framework string array id is passed for all four track arrays; the loaded
			// size below is checked against that array's length.
			int tracks = android.R.array.phoneTypes;
			Intent expand = new Intent(prefix + "action.EXPAND", null, context, type)
					.putExtra(EXTRA + "FILES_RES_ID", tracks).putExtra(EXTRA + "TITLES_RES_ID", tracks)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", tracks).putExtra(EXTRA + "TRACK_TYPES_RES_ID", tracks)
					.putExtra(EXTRA + "FILENAME", "all.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			Robolectric.buildIntentService(type, expand).create().handleIntent();
			// Clearing before the load makes the final playlist come from all.json.
			setCurrent.invoke(null, (Playlist) null);
			Robolectric.buildIntentService(type, (Intent) load.invoke(null, context, "all.json")).create().handleIntent();
			// One idle delivers all three broadcasts, in the order they were sent.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(service.name, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), received);
			assertEquals(service.name, PlaylistStatus.FRESH, status.invoke(null, context));
			assertEquals(service.name, context.getResources().getStringArray(tracks).length,
					((Playlist) current.invoke(null)).size());
		}
		// The number of managers found must match this fixed count, so a manager added or removed
		// from the manifest is noticed.
		assertEquals(132, managers);
	}

	/** A check run on one manager: its class, its action prefix and what it broadcasts with STATUS. */
	private interface ManagerCheck {
		void run(Class<? extends IntentService> type, String prefix, List<String> received) throws Exception;
	}

	private static Object call(Class<?> type, String name, Object... args) throws Exception {
		// Picks the first declared method with the given name and argument count; argument types
		// are not compared, and invoke with null targets static methods only.
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Runs the check on every manager in the manifest; fails naming each manager that failed it. */
	private void forEveryManager(ManagerCheck check) throws Exception {
		// Failures are collected rather than thrown so a single run names every manager that
		// failed.
		List<String> failed = new ArrayList<String>();
		for (ServiceInfo service : context.getPackageManager().getPackageInfo(context.getPackageName(),
				PackageManager.GET_SERVICES).services) {
			if (!service.name.endsWith("_PlaylistManager")) {
				continue;
			}
			Class<? extends IntentService> type = Class.forName(service.name).asSubclass(IntentService.class);
			String prefix = (String) call(type, "getActionPrefix");
			final List<String> received = new ArrayList<String>();
			IntentFilter filter = new IntentFilter();
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(prefix + "broadcast." + name);
			}
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					String status = intent.getStringExtra(EXTRA + "STATUS");
					received.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
				}
			};
			LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
			try {
				// Each check starts with the screen playlist current on that manager.
				call(type, "setCurrentPlaylist", screenPlaylist());
				check.run(type, prefix, received);
			} catch (AssertionError e) {
				failed.add(service.name.substring(service.name.lastIndexOf('.') + 1) + ": " + e.getMessage());
			} finally {
				// Unregistering keeps one manager's receiver from recording the next manager's
				// broadcasts.
				LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
			}
		}
		// An empty failure list passes; otherwise the message lists each failed manager on its own
		// line.
		assertEquals(String.join("\n", failed), 0, failed.size());
	}

	private Intent everyExpandIntent(Class<?> type, String prefix) {
		// The same framework array id for every track array, saved as all.json after expanding.
		int tracks = android.R.array.phoneTypes;
		return new Intent(prefix + "action.EXPAND", null, context, type)
				.putExtra(EXTRA + "FILES_RES_ID", tracks).putExtra(EXTRA + "TITLES_RES_ID", tracks)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", tracks).putExtra(EXTRA + "TRACK_TYPES_RES_ID", tracks)
				.putExtra(EXTRA + "FILENAME", "all.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** A service waiting to play the screen's playlist is handed the expanded one, not the links. */
	@Test
	public void everyManagerHandsTheExpandedPlaylistToTheWaitingService() throws Exception {
		AudioService audio = Robolectric.setupService(AudioService.class);
		// The pending intent is what AudioService holds as its playlist load intent;
		// FLAG_IMMUTABLE lets it be created on newer platform levels.
		PendingIntent load = PendingIntent.getService(context, 0, new Intent(context, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
		forEveryManager((type, prefix, received) -> {
			audio.setPlaylist(null);
			// Asking to play the screen playlist's id with a load intent leaves the service
			// waiting for that playlist.
			audio.play(new Intent().putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_ID", screenPlaylist().id)
					.putExtra("com.mivorio.dev528355.app507036.extra.PLAYLIST_LOAD_INTENT", load));
			Robolectric.buildIntentService(type, everyExpandIntent(type, prefix)).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
			// assertSame checks identity: the service must hold the manager's expanded Playlist
			// object itself.
			assertSame(call(type, "getCurrentPlaylist"), audio.getPlaylist());
		});
		audio.onDestroy();
	}

	/** A playlist file that is not JSON fails the loader without an exception. */
	@Test
	public void everyManagerEndsAnUnreadableFileInErrorLoading() throws Exception {
		// Written once before the loop; every manager reads the same unreadable file.
		Files.write(new File(context.getFilesDir(), "bad.json").toPath(), "not a playlist".getBytes("UTF-8"));
		forEveryManager((type, prefix, received) -> {
			Robolectric.buildIntentService(type, (Intent) call(type, "createLoadIntent", context, "bad.json")).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(PlaylistStatus.ERROR_LOADING, call(type, "readStatus", context));
			assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), received);
		});
	}

	/** A cancel that comes before the expand is reported once, as cancelled. */
	@Test
	public void everyManagerReportsACancelBeforeExpandingOnce() throws Exception {
		forEveryManager((type, prefix, received) -> {
			IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(type, everyExpandIntent(type, prefix)).create();
			// The cancel reaches the manager before handleIntent runs the expand, and exactly one
			// broadcast may result.
			manager.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, context, type), 0, 1);
			manager.handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(List.of("ERROR CANCELLED_EXPANDING"), received);
			assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call(type, "readStatus", context));
		});
	}

	/**
	 * Audio604103's manager documents an absent array id as 0; an expand without the track types
	 * ends in ERROR_EXPANDING instead of throwing on the worker.
	 */
	@Test
	public void anExpandWithoutAnArrayIdEndsInAnError() {
		final String prefix = Audio604103_PlaylistManager.getActionPrefix();
		final List<String> received = new ArrayList<String>();
		// Only ERROR broadcasts are heard, so a successful expand would leave received empty.
		IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Cutting off only the prefix keeps "broadcast." in each recorded name.
				received.add(intent.getAction().substring(prefix.length()) + " " + intent.getStringExtra(EXTRA + "STATUS"));
			}
		}, filter);
		Playlist screen = screenPlaylist();
		Audio604103_PlaylistManager.setCurrentPlaylist(screen);
		int tracks = android.R.array.phoneTypes;
		// The TRACK_TYPES_RES_ID extra is left out on purpose.
		Intent expand = new Intent(prefix + "action.EXPAND", null, context, Audio604103_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", tracks).putExtra(EXTRA + "TITLES_RES_ID", tracks)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", tracks);
		Robolectric.buildIntentService(Audio604103_PlaylistManager.class, expand).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("broadcast.ERROR ERROR_EXPANDING"), received);
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio604103_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
		// The failed expand must leave the screen's playlist as the current one.
		assertEquals(screen, Audio604103_PlaylistManager.getCurrentPlaylist());
	}
}
