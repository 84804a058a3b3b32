/*
 * Robolectric tests of the cache service against a local HTTP server. The server answers
 * "/missing" with 404, serves ".html" as text/html and sends every other path as 2000 bytes of
 * audio in two halves. For "/slow" it holds the second half until release opens. Services that the
 * cache service starts do not run on their own: runStarted or the tests themselves build and run
 * them. The receiver records every broadcast action.
 */
package com.mivorio.dev528355.app507036;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev528355.app507036.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Job 7: tracks downloaded into the cache from a 127.0.0.1 server, queued, cancelled, deleted; the cache saved and loaded. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened by a test or by tearDown, so a held "/slow" response never waits its full 5 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled on the main looper, so a test sees new entries only after idling it.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = new byte[2000];
            // All bytes are zero except the first, which holds the path length ("/a.mp3" gives 6),
            // so files from different paths differ.
            body[0] = (byte) path.length();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length of 2000 means the client sees a complete body only after the
            // second half is written.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, 1000);
            out.flush();
            try {
                if (path.startsWith("/slow")) {
                    release.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(body, 1000, 1000);
            exchange.close();
        });
        // A cached pool keeps a held "/slow" exchange from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        // Reports external storage as mounted, so the service treats it as writable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(AudioCacheService.BC_DOWNLOADED);
        filter.addAction(AudioCacheService.BC_ERROR);
        filter.addAction(AudioCacheService.BC_DELETED);
        filter.addAction(AudioCacheService.BC_SAVED);
        filter.addAction(AudioCacheService.BC_LOADED);
        // The service's broadcasts carry CATEGORY_DEFAULT, so the filter must list it to match
        // them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Created but not started; tests call its methods directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: its receivers go with it.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the services the cache service started (downloader, saver, loader) in the order they were started. */
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception {
        // Idles first so posted work can start its services. Each intent is then run to completion
        // on the test thread, in start order. Services started along the way join the same queue
        // and run in this loop.
        shadowOf(getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(cls, intent).create().handleIntent();
            shadowOf(getMainLooper()).idle();
        }
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 5 s (500 × 10 ms), idling the main looper so results posted by other
        // threads are delivered, then fails if the condition still doesn't hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean foregroundStopped() {
        // True once the service has left the foreground, which happens when it has no more
        // downloads.
        return shadowOf(service).isForegroundStopped();
    }

    @Test
    public void downloadsTrackIntoCache() throws Exception {
        String url = url("/a.mp3");
        assertTrue(service.download(url, false, false, null));
        // The entry is queued at once and the service stays in the foreground until the downloader
        // has run.
        assertEquals(CacheState.QUEUED, service.getCacheItem(url).state);
        assertFalse(foregroundStopped());

        runStarted();

        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(url).state);
        assertTrue(service.isReady(url));
        File file = new File(service.getFilePath(url));
        // The full 2000-byte body shows that both halves arrived.
        assertEquals(2000, file.length());
        // getFilePath gives the same path for the url and for the entry's file name.
        assertEquals(file.getPath(), service.getFilePath(service.getCacheItem(url).fileName));
        assertTrue(broadcasts.contains(AudioCacheService.BC_DOWNLOADED));
        assertTrue(foregroundStopped());
    }

    @Test
    public void queuedDownloadsRunInTurnUnderOneProgressNotification() throws Exception {
        String first = url("/a.mp3");
        String second = url("/b.mp3");
        service.download(first, false, false, null);
        service.download(second, false, false, null);
        // A repeat request for a queued url still returns true but starts no third run, as the
        // null below shows.
        assertTrue(service.download(second, false, false, null));

        Intent firstRun = shadowOf(app).getNextStartedService();
        Intent secondRun = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());

        Robolectric.buildIntentService(FileDownloader.class, firstRun).create().handleIntent();
        shadowOf(getMainLooper()).idle();
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(first).state);
        assertEquals(CacheState.QUEUED, service.getCacheItem(second).state);
        assertFalse(foregroundStopped());
        Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // The shared notification shows 2000 after the first file, with the second still queued
        // and the service still in the foreground.
        assertEquals(2000, progress.extras.getInt(Notification.EXTRA_PROGRESS));

        Robolectric.buildIntentService(FileDownloader.class, secondRun).create().handleIntent();
        shadowOf(getMainLooper()).idle();
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(second).state);
        assertTrue(foregroundStopped());
    }

    @Test
    public void cancelStopsRunningDownloadAndLeavesNoFile() throws Exception {
        final String url = url("/slow.mp3");
        service.download(url, false, false, null);
        final String path = service.getFilePath(url);
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits until the first half has reached the file, so the cancel hits a running download.
        waitFor(() -> service.getCacheItem(url).state == CacheState.DOWNLOADING && new File(path).exists());

        service.cancelDownload(url);
        // Delivers the cancel intent to the same downloader instance that is busy with the
        // download.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        downloader.destroy();
        // Lets the server send the rest, so the blocked read returns and the download can see the
        // cancel.
        release.countDown();

        // The running download reports the cancel once it returns, after it removed its file.
        waitFor(() -> service.getCacheItem(url).state == CacheState.CANCELLED);
        assertFalse(new File(path).exists());
        assertFalse(service.isReady(url));
        assertTrue(foregroundStopped());
    }

    @Test
    public void failingUrlsEndInError() throws Exception {
        int closedPort;
        // Binding and then closing the socket leaves a port that refuses connections.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        // One url for each failure: a 404, a refused connection and an HTML page in place of
        // audio.
        String[] urls = {url("/missing.mp3"), "http://127.0.0.1:" + closedPort + "/a.mp3", url("/page.html")};
        for (String url : urls) {
            service.download(url, false, false, null);
            runStarted();
            assertEquals(url, CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(url, service.isReady(url));
            assertFalse(url, new File(service.getFilePath(url)).exists());
        }
        // Exactly one ERROR broadcast for each url.
        assertEquals(3, broadcasts.size());
        assertTrue(foregroundStopped());
    }

    @Test
    public void deletesCachedFile() throws Exception {
        final String url = url("/a.mp3");
        service.download(url, false, false, null);
        runStarted();
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        assertTrue(service.deleteCacheEntry(url));
        waitFor(() -> broadcasts.contains(AudioCacheService.BC_DELETED));

        assertFalse(file.exists());
        assertFalse(service.isReady(url));
        // After deletion the entry stays tracked and returns to READY.
        assertEquals(CacheState.READY, service.getCacheItem(url).state);
    }

    @Test
    public void cacheIsSavedAndLoadedAgain() throws Exception {
        // Selecting a file starts the loader, which runStarted then runs.
        service.selectFile("saved_cache.dat");
        runStarted();
        String url = url("/a.mp3");
        service.download(url, false, false, null);
        runStarted();
        String path = service.getFilePath(url);
        assertTrue(broadcasts.contains(AudioCacheService.BC_SAVED));
        assertTrue(app.getFileStreamPath("saved_cache.dat").exists());

        controller.destroy();
        // Runs whatever the destroyed service started before a new one is built.
        runStarted();
        // Clears the map kept for this file, so the new service has to read it from disk. The
        // false from isTracked before the loader runs shows this.
        AudioCacheService.setCacheMap("saved_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService again = controller.get();
        again.selectFile("saved_cache.dat");
        assertFalse(again.isTracked(url));
        runStarted();

        assertTrue(broadcasts.contains(AudioCacheService.BC_LOADED));
        assertTrue(again.isReady(url));
        assertEquals(CacheState.DOWNLOADED, again.getCacheItem(url).state);
        assertEquals(path, again.getFilePath(url));
    }

    @Test
    public void legacyCacheIsMergedIntoCurrentAndItsFileRemoved() throws Exception {
        AudioCacheMap legacy = new AudioCacheMap(10, null);
        legacy.setDownloaded("http://old/x.mp3", true);
        // Writes a cache file in the old format under a name of its own.
        legacy.writeTo(app.getFileStreamPath("legacy_cache.dat"));

        service.selectFile("current_cache.dat");
        service.mergeCache("legacy_cache.dat");
        runStarted();

        assertTrue(service.isReady("http://old/x.mp3"));
        // The legacy file is removed in the background, so the test polls for it.
        waitFor(() -> !app.getFileStreamPath("legacy_cache.dat").exists());
    }

    @Test
    public void aTrackAlreadyInTheCacheEndsItsNotification() throws Exception {
        String url = url("/a.mp3");
        service.download(url, false, false, null);
        runStarted();

        // Returns true without starting a downloader and leaves the foreground right away.
        assertTrue(service.download(url, false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(foregroundStopped());
    }
}
