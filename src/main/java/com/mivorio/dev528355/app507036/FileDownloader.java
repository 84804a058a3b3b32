/*
 * Downloads one URL per queued request to a file on the IntentService worker thread and reports
 * each stage as a local broadcast: downloading, progress, then downloaded, cancelled or error.
 * Cancel requests are handled as they arrive in onStartCommand on the main thread, which sets the
 * shared cancel flags on the service and on the current DownloadProgressCallback; the download
 * loop in HttpUtils sees the flag through the callback's return value. fromUri and timestamp hold
 * the current request so that a cancel can be matched against it. Every broadcast copies the
 * request's extras, so receivers get back whatever they sent, including EXTRA_TIMESTAMP.
 */
package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.mivorio.dev528355.app507036.FileDownloader.action.CANCEL";
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev528355.app507036.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_PROGRESS = "com.mivorio.dev528355.app507036.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_CANCELLED = "com.mivorio.dev528355.app507036.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.mivorio.dev528355.app507036.FileDownloader.broadcast.ERROR";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev528355.app507036.FileDownloader.broadcast.DOWNLOADED";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev528355.app507036.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev528355.app507036.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev528355.app507036.extra.OVERWRITE";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev528355.app507036.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev528355.app507036.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev528355.app507036.extra.TIMESTAMP";

    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev528355.app507036.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev528355.app507036.extra.TOTAL_BYTES";

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request now being handled, compared against incoming cancel
     * requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download so that a cancel reaches the callback of the running transfer.
     */
    DownloadProgressCallback progressCallback;

    public FileDownloader() {
        super("FileDownloader");
    }

    final class DownloadProgressCallback implements HttpUtils.ProgressCallback {

        private String fromUri;
        private long totalBytes;
        private Intent intent;
        boolean cancelled;

        DownloadProgressCallback(String fromUri,
                                 Intent intent) {

            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never under 2097152 bytes; e.g. a total of 104857600
            // gives 5242880, while 10485760 gives 524288, so 2097152 is used; before setTotalBytes
            // the total is 0, so the floor applies.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Progress is broadcast only while not cancelled, and the flag is returned so
            // HttpUtils gets true once a cancel has been set.
            if (!cancelled)
                FileDownloader.broadcastProgress(FileDownloader.this, fromUri, progressBytes, totalBytes, intent);
            return cancelled;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the callback so a transfer still running when the service is
        // destroyed sees the cancel.
        cancelled = true;
        if (progressCallback != null)
            progressCallback.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel has done its work in onStartCommand; each download starts uncancelled.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        cancelled = false;

        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Kept so a later cancel carrying an older timestamp can be ignored.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Missing overwrite extra means an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing source or target is reported as an error broadcast and nothing is downloaded.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a cancelled transfer is reported as cancelled and never as
        // downloaded.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Null means downloadFile has already sent an error broadcast.
        if (toFile != null)
            broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {

                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // A cancel without a URI stops any download; one older than the current request is ignored.
                boolean timeOk = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                // An empty URI string matches no download. A timestamp of 0 on either side skips
                // the age test; with a current timestamp of 200, a cancel stamped 150 is ignored
                // while 200 or 250 cancels.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && timeOk)) {
                    // The running download reports the cancel once it returns. The downloads
                    // queued behind it still run.
                    cancelled = true;
                    if (progressCallback != null)
                        progressCallback.cancelled = true;
                }
            }
        }

        // Cancel intents are queued too, which is why onHandleIntent returns early on them.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String uriStr, String filePath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        if (uriStr == null || filePath == null)
            return null;

        File file = new File(filePath);
        // A directory target gets a file name guessed from the URL, and an
        // IllegalArgumentException is thrown if none can be guessed.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(uriStr, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, filename);
        }

        // With overwrite off, an existing file is returned as is, without a downloading broadcast,
        // and the caller reports it as downloaded.
        if (!overwrite && file.exists())
            return file;

        WifiManager.WifiLock wifiLock = null;

        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it no matter how
                // often it was acquired; a failed acquire is only logged and the download goes on.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String pathStr = file.getAbsolutePath();
            broadcastDownloading(uriStr, pathStr, intent);
            // A copy of the request intent is used for progress broadcasts; the callback is stored
            // in the field so cancels can reach it.
            progressCallback = new DownloadProgressCallback(uriStr, new Intent(intent));
            HttpUtils.downloadFile(uriStr, file, acceptHeader, unacceptableMimeTypes, progressCallback);
            return file;

        } catch (IOException e) {
            e.printStackTrace();
            // The exception message becomes EXTRA_ERROR_MESSAGE, and null is returned so no
            // downloaded broadcast follows.
            broadcastError(uriStr, e.getMessage(), intent);

        } finally {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();

        }
        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // The request's extras are copied first, so the values put afterwards replace any of
            // the same keys.
            broadcastIntent.putExtras(bundle);
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Static and given the service explicitly because it is called from the inner callback class.
     */
    private static void broadcastProgress(FileDownloader downloader, String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            broadcastIntent.putExtras(bundle);
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        downloader.broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            broadcastIntent.putExtras(bundle);
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            broadcastIntent.putExtras(bundle);
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            broadcastIntent.putExtras(bundle);
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
