/*
 * An IntentService, so each request is handled by onHandleIntent on a worker thread, one at a
 * time. The parsed AudioCacheMap is sized by AudioCacheService.getDefaultCacheSize(). Every
 * request ends in exactly one local broadcast, whatever the outcome, so a receiver can wait for
 * that broadcast and match it by the echoed name.
 */
package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache file FILENAME from the app's files directory, registers the map under that name
 * (AudioCacheService.setCacheMap) and answers LOADED, FILE_NOT_FOUND or ERROR with the name and the
 * request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BC_LOADED = "com.mivorio.dev528355.app507036.AudioCacheLoader.broadcast.LOADED";
    public static final String BC_FILE_NOT_FOUND = "com.mivorio.dev528355.app507036.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BC_ERROR = "com.mivorio.dev528355.app507036.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.FILENAME);
        // Starts as ERROR, so a missing or empty name and a failed parse both end in BC_ERROR.
        String action = BC_ERROR;

        if (filename != null && filename.length() > 0) {
            // getFileStreamPath resolves the name inside the app's private files directory.
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                action = BC_FILE_NOT_FOUND;
            } else {
                try {
                    // setCacheMap is reached only when readFrom returns, so a bad file registers
                    // nothing under this name.
                    AudioCacheService.setCacheMap(filename, AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCacheSize()));
                    action = BC_LOADED;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // This is null when the request carried no name, and the broadcast still goes out.
        result.putExtra(AudioCacheService.FILENAME, filename);
        // A request without the flag is echoed as false.
        result.putExtra(AudioCacheService.MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
