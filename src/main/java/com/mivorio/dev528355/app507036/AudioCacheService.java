/*
 * Tracks cached audio entries in an AudioCacheMap keyed by source URI, runs downloads, saves and
 * loads of that map through other services, and reports their results to clients as local
 * broadcasts. Commands arrive as start intents in onStartCommand or as direct calls from bound
 * clients. download() starts FileDownloader and marks the key as pending. FileDownloaderReceiver
 * and AudioCacheUpdaterReceiver then update item states and release the pending key. Saves and
 * loads go to AudioCacheSaver and AudioCacheLoader by filename, and their receivers clear the
 * in-flight names and start any deferred load. Item status changes stamp lastChangeTime, which
 * saveIfChanged compares with lastSaveTime, and a foreground notification stays up while
 * activeTaskCount is above zero.
 */
package com.mivorio.dev528355.app507036;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev528355.app507036.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients, start intents and the four receivers all read and change the same cacheMap,
 * pending set, counters and in-flight names.
 */
public class AudioCacheService extends Service implements TrackInfoLoader {
    /**
     * Name of the private SharedPreferences store that holds the per-filename not-found flags.
     */
    private static final String PREFS = "AudioCacheService";
    /**
     * Key prefix for a not-found flag; for a cache named "a.map" the stored key is
     * "notfound_a.map".
     */
    private static final String PREFS_NOTFOUND = "notfound_";

    /**
     * Capacity given to every AudioCacheMap this service creates, including the one built by the
     * field initializer below.
     */
    private final static int DEFAULT_CACHE_SIZE = 1024;

    /**
     * This counts calls to startForegroundNotification. The completion handlers decrement it and
     * clamp it at zero. When it falls to zero, the cache is saved if it changed and the foreground
     * notification is removed. download() increments it before its cache and storage checks, and
     * gives it back when no downloader is started.
     */
    private int activeTaskCount;

    /**
     * Name under which cacheMap is registered and saved. It stays empty until setCurrentFile runs.
     * It is the default name for the SAVE_CACHE and LOAD_CACHE actions, and a downloader broadcast
     * whose AUDIO_CACHE_FILENAME equals it counts as belonging to the current file.
     */
    private String currentFileName = "";
    /**
     * When non-empty, each saver outcome for the save in flight (SAVED, CANCELLED, ERROR) starts a
     * load of this name and then clears it. loadFile and the plain LOADED handler also clear it
     * when they handle the same name.
     */
    private String pendingLoadFileName = "";

    /**
     * Keys from download() or from a DOWNLOADING broadcast that still wait for a completion. A
     * completion handler decrements activeTaskCount only for a key found here, or for the current
     * file. The set is replaced by null when it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Set from saveStartTime, not from the completion time, when a save of the current file
     * reports SAVED. Changes stamped while that save ran therefore still count as unsaved.
     */
    private long lastSaveTime;
    /**
     * Stamped by every item status change and by each successful load or merge.
     */
    private long lastChangeTime;
    /**
     * Taken when startSave launches the saver, and copied into lastSaveTime if that save succeeds.
     */
    private long saveStartTime;

    /**
     * Name of the save in flight, or empty when there is none. Saver broadcasts for any other name
     * are ignored, and a second save of the same name is not started while this holds it.
     */
    private String saveFileName;
    /**
     * Name of the plain load in flight, or empty. Cancel and error broadcasts from the loader are
     * matched against it. Merge loads started by mergeCache never set it.
     */
    private String loadFileName;

    private NotificationManager notificationManager;
    /**
     * Created lazily and reused for every build, so text and progress set for one notification
     * carry over to the next unless they are set again.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Carries all outgoing broadcasts and delivers the four receivers' incoming ones within this
     * process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only while that receiver is registered: onCreate sets it and
     * onDestroy clears it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static registry from cache filename to map, created by the first setCacheMap and kept beyond
     * the service's lifetime. ConcurrentHashMap rejects null keys and values, so setCacheMap
     * removes an entry rather than storing a null map.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * When non-null, cacheItemListener forwards each item status change to it after broadcasting.
     */
    private CacheStatusListener listener;

    /**
     * Each call adds one to activeTaskCount. Calling startForeground again with the same id swaps
     * the shown notification and does not add a second one.
     */
    private void startForegroundNotification(Notification notification) {
        activeTaskCount++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores a null or empty filename. A null map removes the entry for that name.
     */
    public static void setCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(filename);
            }
        }

        return map;
    }

    /**
     * Reacts to FileDownloader broadcasts only when the download belongs to the current file or
     * its URI is already tracked in cacheMap. Every completion outcome (DOWNLOADED, CANCELLED,
     * ERROR) releases one activeTaskCount unit only when the key was pending or belongs to the
     * current file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.AUDIO_CACHE_FILENAME");
            // download() and cancelDownload put currentFileName into this extra, so a match means
            // the download was requested for the map now in use.
            boolean isCurrentFile = (filename != null && filename.equals(currentFileName));

            if ("com.mivorio.dev528355.app507036.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                        String file = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);

                        // Marks the key as pending so that the later completion handler releases
                        // the counter for it. A key started through download() is already in the
                        // set, and the set ignores the duplicate.
                        addPendingDownload(fromUri);

                        broadcastDownloading(fromUri, file);
                    }
                }
            }

            if ("com.mivorio.dev528355.app507036.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                        String file = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.TO_PATH");

                        // Both setters route through the map's item listener, so cacheItemListener
                        // stamps lastChangeTime and broadcasts the DOWNLOADED status.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                        // The PendingIntent comes from the caller of download() and travels
                        // through FileDownloader. A cancelled one is skipped silently.
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Read before the key is removed below; after the removal it would always
                        // be false.
                        boolean isPending = isPendingDownload(fromUri);

                        // Worked case: download(K) leaves activeTaskCount at 1 with K pending.
                        // DOWNLOADED for K brings the counter to 0, which saves the cache if it
                        // changed and removes the foreground notification.
                        boolean shouldDecrement = isCurrentFile || isPending;

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // The client broadcast goes out before the counter release, so the
                        // "downloaded" news is sent even when a save then starts.
                        broadcastDownloaded(fromUri, file);

                        if (shouldDecrement) {
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A broadcast from another cache file is passed on to AudioCacheUpdater with
                    // that file's name, key and path, so that file's saved map can record the
                    // download too. This also runs when the URI was handled above because cacheMap
                    // tracks it. Its result comes back as AudioCacheUpdater broadcasts handled by
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) {
                        String file = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.TO_PATH");

                        if (filename != null && filename.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && file != null && file.length() > 0) {
                            Intent updaterIntent = new Intent("com.mivorio.dev528355.app507036.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // All original extras are copied first, and the three explicit
                                // extras below then overwrite their keys.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.mivorio.dev528355.app507036.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.mivorio.dev528355.app507036.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev528355.app507036.extra.PATH", file);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.mivorio.dev528355.app507036.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                        long progress = intent.getLongExtra("com.mivorio.dev528355.app507036.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.mivorio.dev528355.app507036.extra.TOTAL_BYTES", 0L);
                        String file = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.TO_PATH");

                        // Content text is the last path segment; for example "/x/cache/track.mp3"
                        // gives "track.mp3". Backslashes are looked for only when there is no
                        // forward slash, and a null path leaves the text empty.
                        String baseName = "";

                        if (file != null) {
                            int slash = file.lastIndexOf('/');
                            if (slash < 0) {
                                slash = file.lastIndexOf('\\');
                            }

                            if (slash >= 0) {
                                baseName = file.substring(slash + 1);
                            }
                            else {
                                baseName = file;
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(baseName)
                                .setProgress((int)total, (int)progress, false)
                                .build();

                        // Reuses the foreground notification's id, so the shown notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.mivorio.dev528355.app507036.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheState.CANCELLED);

                        boolean isPending = isPendingDownload(fromUri);

                        // Same release rule as for DOWNLOADED: drop the pending key, then release
                        // one counter unit, and at zero save if changed and leave the foreground.
                        if (isCurrentFile || isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev528355.app507036.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheState.ERROR);

                        String error = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE");

                        // A supplied message is sent in the FILE extra of BC_ERROR, whereas
                        // broadcastErrorMessage puts the message in ERROR_MESSAGE and the URI in
                        // FILE. Without a message, broadcastError sends an empty FILE.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BC_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev528355.app507036.extra.FILE", error);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        boolean isPending = isPendingDownload(fromUri);

                        if (isCurrentFile || isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the set on first use because the handlers reset it to null whenever it empties.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or while no downloads are pending.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Acts only on the save named in saveFileName. Each of the three outcomes clears that name so
     * the same file can be saved again, then starts any load that was deferred behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev528355.app507036.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.equals(saveFileName)) {
                    // Only a save of the current file moves lastSaveTime. Example: the save starts
                    // at 1000, an item changes at 1500, SAVED arrives at 2000; lastSaveTime
                    // becomes 1000, which is below 1500, so the next saveIfChanged saves again.
                    if (filename.equals(currentFileName)) {
                        lastSaveTime = saveStartTime;
                    }

                    broadcastSaved(filename);

                    saveFileName = "";

                    // The deferred load starts only after saveFileName is cleared.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev528355.app507036.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.equals(saveFileName)) {
                    broadcastCancelled(filename);

                    saveFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev528355.app507036.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.equals(saveFileName)) {
                    // Error reason ignored here.
                    broadcastError();

                    saveFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the result of recording a download in another cache file through AudioCacheUpdater.
     * A counter unit is released only for keys still pending here, and only SAVED notifies
     * clients.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev528355.app507036.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String file = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.PATH");

                    // The autoplay extras are read from the updater's broadcast and sent whether
                    // or not the key is pending.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    boolean isPending = isPendingDownload(fromUri);

                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Clients get BC_DOWNLOADED in both branches. The branches differ only in
                        // the pending and counter bookkeeping.
                        broadcastDownloaded(fromUri, file);

                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, file);
                    }
                }
            }

            // Cancel and error from the updater send nothing to clients and only release a pending
            // key's counter unit.
            if ("com.mivorio.dev528355.app507036.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isPending = isPendingDownload(fromUri);

                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev528355.app507036.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isPending = isPendingDownload(fromUri);

                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. Plain loads come from loadFile, and a LOADED for the current name
     * adopts the loaded map. Merge loads come from mergeCache and carry MERGE_AND_DELETE: the
     * loaded map absorbs the current one, and the source file is then deleted and flagged as not
     * found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev528355.app507036.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                if (filename != null && filename.length() > 0) {

                    boolean merge = intent.getBooleanExtra(MERGE_AND_DELETE, false);

                    if (merge) {
                        boolean doMerge = false;

                        // A merge of the current file itself is never applied.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap filemap = getCacheMap(filename);

                            if (filemap != null) {
                                if (filemap != null) {
                                    filemap.mapListener = cacheMapListener;
                                    filemap.itemListener = cacheItemListener;

                                    // The current entries are merged into the loaded map, which
                                    // then becomes cacheMap and is registered under
                                    // currentFileName. The loaded name's own registry entry is
                                    // removed further down.
                                    if (filemap != cacheMap && cacheMap != null) {
                                        filemap.merge(cacheMap);
                                    }

                                    cacheMap = filemap;
                                    setCacheMap(currentFileName, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The outcome of the delete is not used.
                                File file = getFileStreamPath(filename);

                                String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onFileDeleted(boolean result) {
                                            // Nothing to do once the merged file is gone.
                                        }
                                    }).execute(path);
                                }

                                // Flagging the name makes mergeCache skip it from then on.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }

                                // Only a merge that found a registered map stamps a change and
                                // notifies clients. Otherwise the broadcast is dropped.
                                doMerge = true;
                            }
                        }

                        if (doMerge) {
                            // Stamping a change makes the merged contents count as unsaved, so the
                            // next saveIfChanged writes them.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName)) {
                        // Adopts the map registered under the loaded name and merges the map in
                        // use into it. This runs before loadFileName is cleared, so if
                        // setCurrentFile finds no map, its loadFile call sees the same name in
                        // flight and starts nothing.
                        setCurrentFile(filename, true);

                        if (filename.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev528355.app507036.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                // Only the load in flight is reported. Merge loads never set loadFileName, so
                // their cancellations are dropped.
                if (filename != null && filename.equals(loadFileName)) {
                    broadcastCancelled(filename);
                    loadFileName = "";
                }
            }

            if ("com.mivorio.dev528355.app507036.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                boolean merge = intent.getBooleanExtra(MERGE_AND_DELETE, false);

                // A missing merge source is flagged so it is not tried again. A missing plain load
                // is reported as a generic error.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }

            if ("com.mivorio.dev528355.app507036.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(FILENAME);
                boolean merge = intent.getBooleanExtra(MERGE_AND_DELETE, false);

                // Errors from merge loads are dropped without any broadcast.
                if (!merge) {
                    if (filename != null && filename.equals(loadFileName)) {
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * With no registered map, starts a fresh empty map under filename and asks the loader for its
     * stored copy; the later LOADED merges this map into the loaded one. With a registered map,
     * adopts it, attaches both listeners so delete results and status changes reach this service,
     * and when merge is set folds the previous map into it. currentFileName changes last in both
     * branches.
     */
    private void setCurrentFile(final String filename, boolean merge) {
        AudioCacheMap filemap = getCacheMap(filename);

        if (filemap == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheMapListener);
            cacheMap.itemListener = cacheItemListener;

            setCacheMap(filename, cacheMap);

            loadFile(filename);
        }
        else {
            filemap.mapListener = cacheMapListener;
            filemap.itemListener = cacheItemListener;

            // Guards against merging a map into itself when the registered map is already
            // cacheMap.
            if (merge && cacheMap != null && filemap != cacheMap) {
                filemap.merge(cacheMap);
            }

            cacheMap = filemap;
        }

        currentFileName = filename;
    }

    /**
     * Turns the map's delete results into BC_DELETED, or into BC_ERROR carrying a localized
     * message with the path.
     */
    private final AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String fromUri, String filepath, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, filepath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };

    /**
     * Field initializers run in declaration order, so cacheMapListener above is already set here,
     * while cacheItemListener below is not yet. onCreate therefore attaches the item listener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheMapListener);

    /**
     * Every item status change marks the cache as changed, broadcasts BC_STATUS_CHANGE, and
     * forwards the change to the optional external listener.
     */
    private final CacheStatusListener cacheItemListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState newState) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(key, newState);

            if (listener != null) {
                listener.onStatusChanged(key, newState);
            }
        }
    };

    /**
     * Strictly greater: both times start at 0, so nothing counts as changed before the first
     * status change or load.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The "audio_cache" channel id matches the channel created in onCreate on Android O and later.
     * setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory("service")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, through which clients call
        // the public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // On Android O and later a notification needs an existing channel, so the channel is
        // created before any foreground notification is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // The channel is low importance, hidden on the lock screen, without badge, lights or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the AudioCacheMap.none placeholder with a fresh map of the
        // default size.
        if (cacheMap == null || cacheMap == AudioCacheMap.none) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheMapListener);
        }

        cacheMap.itemListener = cacheItemListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev528355.app507036.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev528355.app507036.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.FileDownloader.broadcast.ERROR");
            // Each filter lists the actions of one producer; the downloader, saver, loader and
            // updater each get their own receiver.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No save can be in flight for a new registration, so the in-flight name starts
                // empty; loadFileName is reset the same way below.
                saveFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev528355.app507036.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev528355.app507036.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev528355.app507036.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Detaches the listeners so the map, which the static registry may still hold, no longer
        // calls back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.itemListener = null;
            cacheMap.mapListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // Nothing to do beyond starting the service.
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(FILENAME);
            // An empty or missing FILENAME falls back to the current name. If both are empty,
            // startSave receives an empty name and does nothing.
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            boolean save = true;

            boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED the save is skipped unless an item changed after the start of
            // the last successful save.
            if (onlyIfChanged && !hasChangedSinceSave()) {
                save = false;
            }

            if (save) {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // loadFile ignores an empty name and a name already being loaded.
            loadFile(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do for this action.
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev528355.app507036.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", false);

            // The autoplay PendingIntent extra may be absent, and download() accepts null for it.
            download(uri, overwrite, autoPlay, intent.getParcelableExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra("com.mivorio.dev528355.app507036.extra.FROM_URI");
            deleteCacheEntry(uri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Saves only the current file's map, and only when it changed since the start time of the last
     * successful save.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            long now = System.currentTimeMillis();

            saveCache(currentFileName);
        }
    }

    private void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * A save of the same name already in flight blocks a new one. A different name takes over
     * saveFileName, so the earlier save's outcome is then ignored by the saver receiver. Only the
     * filename goes into the intent, and the map is registered under it beforehand.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(saveFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                setCacheMap(filename, map);

                intent.putExtra(FILENAME, filename);
                saveFileName = filename;
                saveStartTime = System.currentTimeMillis();

                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Skips an empty name and a repeat of the load in flight. A plain start is used here, while
     * saves use a foreground-service start. Starting the pending name satisfies the deferred
     * request, so pendingLoadFileName is cleared.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(FILENAME, filename);

                loadFileName = filename;

                startService(intent);

                if (filename.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Returns false for an empty name or when no flag was ever written.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notfound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                notfound = prefs.getBoolean(PREFS_NOTFOUND + filename, false);
            }
        }
        return notfound;
    }

    /**
     * Only ever writes true; apply() commits asynchronously. Empty names are never flagged.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFS_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The status travels as its enum constant name and the URI in the FILE extra.
     */
    private void broadcastStatusChange(String fromUri, CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BC_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev528355.app507036.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev528355.app507036.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BC_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev528355.app507036.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fileUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BC_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", fileUri);
        intent.putExtra("com.mivorio.dev528355.app507036.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download() finds the file already present; the action string is not among the
     * public BC_ constants.
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev528355.app507036.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev528355.app507036.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fileUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BC_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", fileUri);
        intent.putExtra("com.mivorio.dev528355.app507036.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BC_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BC_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BC_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with no detail: the FILE extra is an empty string.
     */
    final void broadcastError() {
      Intent intent = new Intent();
      intent.setAction(BC_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev528355.app507036.extra.FILE", "");
      localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the URI in FILE and a readable message in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
      Intent intent = new Intent();
      intent.setAction(BC_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev528355.app507036.extra.ERROR_MESSAGE", message);
      intent.putExtra("com.mivorio.dev528355.app507036.extra.FILE", fromUri);
      localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * filename must be non-null. Reselecting the current name does nothing. A first selection
     * merges the entries gathered before any name was set. A switch saves the old map under its
     * name first, then adopts the new one without merging, so entries of two files do not mix.
     */
    public void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap == null) {
                setCurrentFile(filename, false);
            }
            else if (filename.equals(currentFileName)) {
                // Already the current file.
            }
            else if (currentFileName == null || currentFileName.length() <= 0) {
                // The current filename was not set yet.
                // Just a first set filename.
                setCurrentFile(filename, true);
            }
            else {
                // The active filename was replaced with filename.
                // We need to update the cache.
                saveCurrentCache();

                setCurrentFile(filename, false);
            }
        }
    }

    public void mergeCache(String filename) {
        // Skipped for empty names, for names flagged as not found, and for the current file.
        // loadFileName is not set, so a merge never blocks or is blocked by a plain load; the
        // loader receiver tells its outcome apart by the MERGE_AND_DELETE extra.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(FILENAME, filename);
            intent.putExtra(MERGE_AND_DELETE, true);

            startService(intent);
        }
    }

    private void saveCurrentCache() {
        // Registers the map under the current name before the save starts.
        setCacheMap(currentFileName, cacheMap);

        saveCache(currentFileName);
    }

    /**
     * This and the setters below do nothing while cacheMap is null, which is the case after
     * onDestroy. Status changes go through the map's item listener.
     */
    public void setPosition(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public void setProgressAndStatus(String fromUri, int progress, CacheState newStatus) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(fromUri, progress, newStatus);
        }
    }

    public void setStatus(String fromUri, CacheState newStatus) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, newStatus);
        }
    }

    public void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    public boolean startDownload(String fromUri) {
        // No overwrite, no autoplay, no PendingIntent.
        return download(fromUri, false, false, null);
    }

    public void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheState status = cacheMap.getStatus(fromUri);

                // Only queued or running downloads are sent to FileDownloader. The resulting
                // CANCELLED broadcast sets the status and releases the counter.
                if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev528355.app507036.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev528355.app507036.extra.AUDIO_CACHE_FILENAME", currentFileName);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true when the key is already pending, the file is already cached, or a downloader
     * was started. It returns false with no map, an empty URI, or unwritable storage. The counter
     * goes up before the checks and is given back below unless the key ended up pending.
     */
    public boolean download(String fromUri, boolean overWrite,
                            boolean autoPlay, PendingIntent autoPlayIntent) {
        // Returns before the counter goes up, so a duplicate request neither starts a second
        // downloader nor holds a second unit.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        startForegroundNotification(notification);

        boolean result = false;

        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                boolean downloaded = false;

                // Skipping this check when overWrite is set always starts a new download.
                if (!overWrite) {
                    if (cacheMap.isReady(fromUri)) {
                        String path = cacheMap.getFilePath(fromUri);
                        // The map can say ready while the file is gone, so the file's existence is
                        // checked; a missing file falls through to a new download.
                        if (new File(path).exists()) {
                            // Setting READY also stamps lastChangeTime, so the counter release
                            // below leads to a save.
                            cacheMap.setStatus(fromUri, CacheState.READY);
                            broadcastAlreadyInCache(fromUri, path);
                            downloaded = true;
                            result = true;
                        }
                    }
                }
                if (!downloaded) {
                    if (StorageHelper.isStorageWritable()) {
                        // QUEUED is set first so cancelDownload can reach the item before the
                        // downloader reports DOWNLOADING.
                        cacheMap.setStatus(fromUri, CacheState.QUEUED);

                        File dir = new File(cacheMap.getCacheDirectory());
                        // mkdirs() returns false when the directory already exists; the result is
                        // not needed.
                        dir.mkdirs();

                        // The generated path is stored in the map before it is read back for the
                        // intent, so the map and the downloader use the same target.
                        String filepath = cacheMap.createFilePath(fromUri);

                        cacheMap.setFilePath(fromUri, filepath);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY", autoPlay);
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        intent.putExtra("com.mivorio.dev528355.app507036.extra.TIMESTAMP", System.currentTimeMillis());

                        if (autoPlayIntent != null) {
                            intent.putExtra("com.mivorio.dev528355.app507036.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        }

                        intent.putExtra("com.mivorio.dev528355.app507036.extra.OVERWRITE", false);

                        ArrayList<String> badMimeTypes = new ArrayList<>();
                        badMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.mivorio.dev528355.app507036.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

                        startService(intent);

                        // Marking the key pending here keeps the counter unit held until a
                        // completion broadcast releases it.
                        addPendingDownload(fromUri);

                        result = true;
                    }
                }
            }
        }

        // Worked case: the file is already cached, so the key is not pending; the counter goes
        // from 1 back to 0, the READY change is saved, and the notification is removed.
        if (!isPendingDownload(fromUri)) {
            activeTaskCount--;
            if (activeTaskCount <= 0) {
                activeTaskCount = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }

        return result;
    }

    /**
     * This and the lookups below return empty defaults when no map is in use: "",
     * CacheItem.empty() or false.
     */
    public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        }
        return "";
    }

    public CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public boolean isTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        }
        return false;
    }

    public boolean isReady(String key) {
        if (cacheMap != null) {
            return cacheMap.isReady(key);
        }
        return false;
    }

    public String getFileStatus(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileStatus(key);
        }
        return "";
    }

    public String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    /**
     * Acts only with writable storage and a ready entry, and then returns true even while the file
     * deletion is still running; its outcome arrives later as BC_DELETED or BC_ERROR. When the
     * file is already missing, the entry is reset at once without any broadcast.
     */
    public boolean deleteCacheEntry(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (StorageHelper.isStorageWritable()) {
                if (cacheMap.isReady(key)) {
                    final String path = cacheMap.getFilePath(key);

                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onFileDeleted(boolean result) {
                                    if (result) {
                                        // The entry stays tracked: downloaded is cleared and the
                                        // status goes back to READY.
                                        cacheMap.setDownloaded(key, false);
                                        cacheMap.setStatus(key, CacheState.READY);

                                        broadcastDeleted(key, path);
                                    }
                                    else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setStatus(key, CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * FILENAME names the cache file in saver and loader intents and in the SAVED, LOADED and
     * CANCELLED broadcasts.
     */
    public final static String FILENAME = "com.mivorio.dev528355.app507036.extra.FILENAME";
    /**
     * MERGE_AND_DELETE marks a loader request from mergeCache. ONLY_IF_CHANGED lets SAVE_CACHE
     * skip an unchanged cache.
     */
    public final static String MERGE_AND_DELETE = "com.mivorio.dev528355.app507036.extra.MERGE_AND_DELETE";
    public final static String ONLY_IF_CHANGED = "com.mivorio.dev528355.app507036.extra.ONLY_IF_CHANGED";

    /**
     * Actions accepted by onStartCommand. START and SET_ITEM trigger no work there.
     */
    public final static String ACTION_START = "com.mivorio.dev528355.app507036.AudioCache.action.START";
    public final static String ACTION_SAVE_CACHE = "com.mivorio.dev528355.app507036.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.mivorio.dev528355.app507036.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SET_ITEM = "com.mivorio.dev528355.app507036.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD = "com.mivorio.dev528355.app507036.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "com.mivorio.dev528355.app507036.AudioCache.action.DELETE";

    /**
     * Actions broadcast to clients through LocalBroadcastManager, all with CATEGORY_DEFAULT.
     */
    public final static String BC_STATUS_CHANGE = "com.mivorio.dev528355.app507036.AudioCache.broadcast.STATUS_CHANGE";

    public final static String BC_SAVED = "com.mivorio.dev528355.app507036.AudioCache.broadcast.SAVED";
    public final static String BC_LOADED = "com.mivorio.dev528355.app507036.AudioCache.broadcast.LOADED";
    public final static String BC_CANCELLED = "com.mivorio.dev528355.app507036.AudioCache.broadcast.CANCELLED";

    public final static String BC_DOWNLOADING = "com.mivorio.dev528355.app507036.AudioCache.broadcast.DOWNLOADING";
    public final static String BC_DOWNLOADED = "com.mivorio.dev528355.app507036.AudioCache.broadcast.DOWNLOADED";

    public final static String BC_ERROR = "com.mivorio.dev528355.app507036.AudioCache.broadcast.ERROR";
    public final static String BC_DELETED = "com.mivorio.dev528355.app507036.AudioCache.broadcast.DELETED";

    /**
     * Used wherever this service builds a new AudioCacheMap after startup.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }
}
