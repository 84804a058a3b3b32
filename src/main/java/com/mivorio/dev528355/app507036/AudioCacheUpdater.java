/*
 * Marks one cached track as downloaded and writes the change to a cache file, one request at a
 * time on the IntentService worker thread. It prefers the live map that AudioCacheService has
 * registered under the filename, so that memory and disk agree. Without one it loads the file or
 * starts an empty map. Every request ends in a SAVED or ERROR local broadcast, even one with an
 * unknown action.
 */
package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the service's current one: in its map if one is registered, else in the map read
 * from the file (or a new one), and writes the file. It answers SAVED or ERROR carrying the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev528355.app507036.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BC_SAVED = "com.mivorio.dev528355.app507036.AudioCacheUpdater.broadcast.SAVED";
    public static final String BC_ERROR = "com.mivorio.dev528355.app507036.AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev528355.app507036.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.mivorio.dev528355.app507036.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev528355.app507036.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This reuses AudioCacheSaver's notification and id, so both services show the same
        // foreground notification.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));

        String action = BC_ERROR;
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // With no registered map, the file is read using the default cache size. A missing
                // file starts an empty map, and writeTo then creates that file.
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCacheSize())
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // Path, downloaded flag and status are set before the single write. An exception
                // in any step skips the write and leaves action at ERROR; for a registered map,
                // changes made before the exception stay in memory.
                map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.writeTo(file);
                action = BC_SAVED;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so FILENAME, KEY and PATH come back to the
        // receiver unchanged.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        stopForeground(true);
    }
}
