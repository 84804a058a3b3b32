/*
 * Streams a URL's response into a file, rejecting error statuses and unwanted content types before
 * any file is opened. An optional ProgressCallback learns the announced length, gets reports as
 * bytes arrive, and can end the transfer by returning true. A stopped, failed or interrupted
 * transfer deletes the partial file, and the connection is disconnected on every exit path.
 */
package com.mivorio.dev528355.app507036;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

public final class HttpUtils {
    /**
     * onProgress is called each time another getChunkSize() bytes have arrived and once at the
     * end. It returns true to stop the transfer.
     */
    public interface ProgressCallback {
        /**
         * Read once at the start and again after each report; the next report is due that many
         * bytes past the current total.
         */
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long progressBytes);
    }

    private HttpUtils() {
    }

    /**
     * Fetches uri into file. A response that is not 2xx, or whose type is listed in
     * unacceptableMimeTypes, throws IOException. A stopped or failed transfer leaves no file.
     */
    public static void downloadFile(String uri, File file, String acceptHeader,
                                    Collection<String> unacceptableMimeTypes,
                                    ProgressCallback callback) throws IOException {
        URLConnection connection = new URL(uri).openConnection();
        // A null or empty Accept header leaves the connection's default.
        if (acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            // Only HTTP connections have a status; other URL schemes go straight to the
            // content-type check.
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode sends the request and reads the status; anything outside 200 to
                // 299 throws before a file is created.
                int code = http.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + uri);
                }
            }

            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters are cut off before comparing, so "audio/mpeg; charset=x" becomes
                // "audio/mpeg". The lookup uses equals, so the match is exact and case-sensitive.
                int semicolon = type.indexOf(';');
                String mimeType = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }

            if (callback != null) {
                // getContentLength() is -1 when the server sends no length, and that -1 is passed
                // on unchanged.
                callback.setTotalBytes(connection.getContentLength());
            }

            boolean stopped = false;
            boolean complete = false;
            InputStream in = null;
            OutputStream out = null;
            try {
                in = connection.getInputStream();
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                long total = 0;
                // With no callback the threshold is Long.MAX_VALUE, so the report branch, which
                // calls the callback unguarded, is never reached.
                long nextReport = (callback != null) ? callback.getChunkSize() : Long.MAX_VALUE;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // Reports follow reads, not exact multiples: with a chunk size of 1000 and
                    // full 8192-byte reads, the first report comes at 8192 bytes and the next is
                    // due at 9192.
                    if (total >= nextReport) {
                        stopped = callback.onProgress(total);
                        nextReport = total + callback.getChunkSize();
                    }
                }
                // The closing report carries the final total, so a callback sees the end even when
                // the last chunk fell short of the threshold; it is skipped if an earlier report
                // already stopped the transfer.
                if (!stopped && callback != null) {
                    stopped = callback.onProgress(total);
                }
                // The final report can still stop the transfer, in which case the finished file is
                // deleted as well.
                complete = !stopped;
            } finally {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                // complete stays false on any exception or stop, so the partial file is removed;
                // out is closed first so the delete acts on a closed file.
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            // Runs even when the status or type check threw.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
