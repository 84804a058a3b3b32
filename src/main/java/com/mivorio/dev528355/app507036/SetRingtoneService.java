/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type extras. setSound picks the public folder and the media-store flag for the type,
 * inserts a media row and then fills it through open and copy. Only after a complete copy does it
 * make the row the system default. Every exception becomes false, so each non-null intent ends in
 * exactly one broadcast.
 */
package com.mivorio.dev528355.app507036;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the shared ringtone, notification or alarm folder, adds it to the media store
 * and makes it the default sound of that type. The result goes out as a local broadcast, RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by the extra keys and the broadcast actions. Callers must build the same
     * strings, for example PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.mivorio.dev528355.app507036.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type is treated as a phone ringtone.
        int ringtoneType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        boolean done = false;
        // A missing item skips the work but still broadcasts ERROR.
        if (item != null) {
            try {
                done = setSound(item, folder, ringtoneType);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }

        Intent result = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
        // Every category of an intent must appear in a receiver's filter, so receivers must add
        // CATEGORY_DEFAULT to theirs.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int ringtoneType) throws IOException {
        String directory;
        ContentValues values = new ContentValues();
        // Any value other than notification or alarm, such as TYPE_ALL, is filed as a ringtone.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_NOTIFICATION:
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            break;
        case RingtoneManager.TYPE_ALARM:
            directory = Environment.DIRECTORY_ALARMS;
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
            break;
        default:
            directory = Environment.DIRECTORY_RINGTONES;
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            break;
        }

        String name = Uri.parse(item.uri).getLastPathSegment();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        Uri soundUri;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store places the file itself and hands out a stream to write it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // For example "Ringtones" for the ringtone type, so the media store files the sound
            // under that shared folder.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = soundUri != null ? getContentResolver().openOutputStream(soundUri) : null;
        } else {
            // Before Q the file is written directly and its absolute path goes into the DATA
            // column.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            File file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            out = soundUri != null ? new FileOutputStream(file) : null;
        }
        // A refused insert or stream ends as ERROR without copying anything.
        if ((soundUri == null) || (out == null)) {
            return false;
        }
        try {
            copy(open(item, folder), out);
        } catch (IOException e) {
            // On a failed copy the half-written media row is deleted before the exception reaches
            // onHandleIntent.
            out.close();
            getContentResolver().delete(soundUri, null, null);
            throw e;
        }
        // Runs only after the copy has succeeded, so a partial file never becomes the default.
        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
        return true;
    }

    /**
     * Copies in 8 KB chunks and closes both streams even when a read or write fails.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Asset paths are taken relative to the playlist folder when there is one, as the screens do.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "music" and uri "a.mp3" the asset "music/a.mp3" is opened; a null or
            // empty folder uses the uri alone.
            String path = (folder != null) && (folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        if (item.isRemote()) {
            return new URL(item.uri).openStream();
        }
        String path = item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri;
        return new FileInputStream(path);
    }
}
