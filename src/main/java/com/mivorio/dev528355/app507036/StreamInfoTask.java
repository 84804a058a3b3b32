/*
 * doInBackground fetches the status page and passes it through read, which caps its size, and
 * parse, which turns the body into a TrackInfo2. A null result means failure; the reason is left
 * in error. The url and error fields carry values from the background thread to onPostExecute or
 * onCancelled on the main thread. Like any AsyncTask, an instance runs once.
 */
package com.mivorio.dev528355.app507036;

import android.text.Html;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from the status page its server keeps at /7.html (same host and
 * port as the stream). The page's body is one line: current listeners, status, peak listeners,
 * maximum listeners, unique listeners, bitrate, song title.
 * A failure reaches the listener as onError(stream URL, code) followed by onResult(null); a
 * cancelled task only calls onError(stream URL, ERROR_CANCELLED).
 */
public class StreamInfoTask extends TrackInfoTask<TrackInfo2> {
    /** The server couldn't be reached or its answer couldn't be read. */
    public static final int ERROR_UNREACHABLE = -1;
    /** The lookup was cancelled. */
    public static final int ERROR_CANCELLED = -2;
    /** The server answered with something that isn't a status page. */
    public static final int ERROR_NO_STATUS = -3;

    /** The page is a few dozen bytes; more than this is not a status page (it may be the stream). */
    private static final int MAX_PAGE = 8192;

    public interface ResultListener {
        void onResult(TrackInfo2 info);

        void onError(String url, int code);
    }

    private final ResultListener listener;
    /**
     * Both fields are set in doInBackground and read by the callbacks.
     */
    private String url;
    private int error;

    public StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(Object... params) {
        // params[0] must be the stream URL as a String.
        url = (String) params[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Connecting and each read may take up to 10 s.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The server sends the status page only to a browser; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                TrackInfo2 info = null;
                // A non-200 answer leaves info null and is reported as ERROR_NO_STATUS.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    info = parse(read(connection.getInputStream()));
                }
                if (info == null) {
                    error = ERROR_NO_STATUS;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Covers malformed URLs, refused connections and timeouts.
            error = ERROR_UNREACHABLE;
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // The size is checked before each read, so up to MAX_PAGE + 1024 bytes may be buffered. A
        // server sending audio stops the loop after 9 reads (9216 bytes), and the "" returned then
        // has no body, so parse rejects it.
        while (page.size() <= MAX_PAGE && (n = in.read(buffer)) > 0) {
            page.write(buffer, 0, n);
        }
        return page.size() <= MAX_PAGE ? page.toString("UTF-8") : "";
    }

    /** The status in the page's body, or null when the body isn't the seven fields. */
    private static TrackInfo2 parse(String page) {
        String lower = page.toLowerCase(Locale.ROOT);
        // The tags are found case-insensitively, so "<BODY>" also matches.
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // The limit of 7 keeps commas in the title, so "5,1,12,100,9,128,Song, Live" gives the
        // title "Song, Live".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo2 info = new TrackInfo2();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Decodes HTML entities such as "&amp;" in the title.
        info.songTitle = Html.fromHtml(fields[6]).toString().trim();
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (info == null) {
            // A failure calls onError and then onResult(null), so onResult sees every outcome
            // except a cancel.
            listener.onError(url, error);
        }
        listener.onResult(info);
    }

    @Override
    protected void onCancelled() {
        listener.onError(url, ERROR_CANCELLED);
    }
}
