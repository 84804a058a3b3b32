/*
 * Runs StreamInfoTask against a local HttpServer that answers only the status page path, and
 * checks what reaches its ResultListener. The task is given a stream URL, so it must derive
 * /7.html from that URL's host and port. The listener logs each callback in calls and keeps the
 * last TrackInfo2. awaitListener polls until a callback arrives, idling the main looper so the
 * task's posted results run. A failure is expected as onError with the URL and a negative code,
 * followed by onResult(null); a cancel is expected as onError alone.
 */
package com.mivorio.dev528355.app507036;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A live stream's status read from its server's status page, served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    private HttpServer server;
    /**
     * Callbacks are kept in arrival order, and assertions compare the whole list, so an extra or a
     * missing callback fails the test.
     */
    private final List<String> calls = new ArrayList<>();
    private TrackInfo2 result;

    private final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
        @Override
        public void onResult(TrackInfo2 info) {
            result = info;
            calls.add(info == null ? "result null" : "result");
        }

        @Override
        public void onError(String url, int code) {
            calls.add("error " + url + " " + code);
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves /7.html with the handler; returns a stream URL on the same server. */
    private String serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", handler);
        server.start();
        // The stream path differs from /7.html, so a matching response can only come from the
        // status page.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private static HttpHandler page(final int code, final String page) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The content length is the UTF-8 byte count, and it is sent before the body.
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(code, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        };
    }

    /** Started the way a screen starts it from its TrackInfoTask field. */
    private void runToListener(TrackInfoTask<?> task, String url) throws InterruptedException {
        task.execute(url);
        awaitListener();
    }

    private void awaitListener() throws InterruptedException {
        // Runs at most 500 rounds of 10 ms, about five seconds, and stops early at the first
        // callback.
        for (int i = 0; i < 500 && calls.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void statusPageGivesListenersBitrateAndSong() throws Exception {
        // The comma fields give current 12, status 1, peak 40, max 100, unique 9 and bitrate 128.
        // All text after the sixth comma is the song, with its commas kept and &amp; unescaped.
        String url = serve(page(200, "<html><body>12,1,40,100,9,128,Band &amp; Co - Song, Part 2</body></html>"));
        runToListener(new StreamInfoTask(listener), url);

        assertEquals(Arrays.asList("result"), calls);
        assertEquals(1, result.status);
        assertEquals(12, result.currentListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band & Co - Song, Part 2", result.getSongTitle());
    }

    @Test
    public void unreadablePageOrMissingServerReportsCodeAndUrlThenNull() throws Exception {
        // A body without the comma fields, and a 404 even with valid fields, both give code -3 and
        // then a null result.
        String url = serve(page(200, "<html><body>Server is busy</body></html>"));
        runToListener(new StreamInfoTask(listener), url);
        assertEquals(Arrays.asList("error " + url + " -3", "result null"), calls);
        server.stop(0);

        calls.clear();
        url = serve(page(404, "<html><body>1,1,1,1,1,1,x</body></html>"));
        runToListener(new StreamInfoTask(listener), url);
        assertEquals(Arrays.asList("error " + url + " -3", "result null"), calls);

        // Binding and then closing a socket leaves a local port with nothing listening, so the
        // connection fails with code -1.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String nobody = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        socket.close();
        calls.clear();
        runToListener(new StreamInfoTask(listener), nobody);
        assertEquals(Arrays.asList("error " + nobody + " -1", "result null"), calls);
    }

    @Test
    public void cancelledLookupReportsOnlyCancel() throws Exception {
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        final HttpHandler status = page(200, "<html><body>1,1,1,1,1,1,x</body></html>");
        // The handler blocks until the test releases it, so the response can only arrive after
        // cancel(true).
        String url = serve(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                asked.countDown();
                try {
                    answer.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                status.handle(exchange);
            }
        });
        StreamInfoTask task = new StreamInfoTask(listener);
        task.execute(url);
        asked.await(5, TimeUnit.SECONDS);
        // The cancel lands after the request reached the server but before it was answered, and
        // only the -2 error may follow, with no result callback.
        task.cancel(true);
        answer.countDown();
        awaitListener();

        assertEquals(Arrays.asList("error " + url + " -2"), calls);
    }
}
