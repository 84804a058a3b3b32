/*
 * Persists one AudioCacheMap that AudioCacheService has registered, on the IntentService worker
 * thread, one request at a time. The service enters the foreground first, looks the map up by the
 * FILENAME extra and writes it to the file of that name. Every request ends in exactly one local
 * broadcast, whichever way it went, and only then leaves the foreground.
 */
package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files directory and answers SAVED or ERROR with the name. It is started as a foreground
 * service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BC_SAVED = "com.mivorio.dev528355.app507036.AudioCacheSaver.broadcast.SAVED";
    public static final String BC_ERROR = "com.mivorio.dev528355.app507036.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, buildNotification(this));

        String filename = intent.getStringExtra(AudioCacheService.FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so both a filename with no registered map and any exception from
        // writeTo end in an ERROR broadcast.
        String action = BC_ERROR;
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                action = BC_SAVED;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent result = new Intent(action);
        // Every category of an intent must appear in a receiver's filter, so receivers have to
        // declare CATEGORY_DEFAULT to get this result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is echoed back so that a receiver can tell which cache file the answer is
        // about.
        result.putExtra(AudioCacheService.FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);

        // Passing true also removes the notification. This runs after the broadcast, once for each
        // handled intent.
        stopForeground(true);
    }

    /**
     * Uses the channel that AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build();
    }
}
