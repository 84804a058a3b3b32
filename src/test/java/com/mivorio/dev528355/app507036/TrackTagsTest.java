/*
 * Checks that AssetInfoTask and FileInfoTask read a track's tags through MediaMetadataRetriever
 * and hand a TrackInfo, or null on failure, to a TrackInfoListener. Tag values are registered with
 * ShadowMediaMetadataRetriever under a DataSource, which must equal the one the task builds: a
 * descriptor with offset and length for an asset, a path for a file. The listener appends to
 * results, and awaitListener polls until the wanted count arrives, idling the main looper
 * meanwhile.
 */
package com.mivorio.dev528355.app507036;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** A track's tags read from an asset and from a file (media info registered with the shadow). */
@RunWith(RobolectricTestRunner.class)
public class TrackTagsTest {
    /**
     * Results keep their arrival order, so index 0 is the asset and index 1 is the file.
     */
    private final List<TrackInfo> results = new ArrayList<>();

    private final TrackInfoListener listener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            results.add(trackInfo);
        }
    };

    private static void tag(DataSource source, String title, String artist, String album, String year, String genre) {
        // These five keys are the ones the assertions read back as title, artist, album, year and
        // genre.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
    }

    private void awaitListener(int count) throws InterruptedException {
        // Waits up to 500 rounds of 10 ms for count results, idling the main looper so each task's
        // result reaches the listener.
        for (int i = 0; i < 500 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void tagsFromAssetAndFile() throws Exception {
        // An asset is a stretch of the app's package: a descriptor with an offset and a length.
        File pack = File.createTempFile("package", ".apk");
        pack.deleteOnExit();
        // The 4096-byte file holds the 2048-byte stretch that starts at offset 1024.
        Files.write(pack.toPath(), new byte[4096]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(pack, ParcelFileDescriptor.MODE_READ_ONLY), 1024, 2048);
        // The source is built from the same descriptor, offset and length the task receives, so
        // the shadow finds these tags only if the task passes all three on.
        tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                "Tone", "Tester", "Tones", "2020", "Test");
        new AssetInfoTask(listener).execute(afd);
        awaitListener(1);
        TrackInfo asset = results.get(0);
        assertEquals("Tone", asset.title);
        assertEquals("Tester", asset.artist);
        assertEquals("Tones", asset.album);
        assertEquals("2020", asset.year);
        assertEquals("Test", asset.genre);

        // The file source is keyed by its path alone, so FileInfoTask must open exactly this path
        // for the tags to match.
        tag(DataSource.toDataSource("/sdcard/Music/song.mp3"), "Song", "Singer", "Record", "1999", "Pop");
        new FileInfoTask(listener).execute("/sdcard/Music/song.mp3");
        awaitListener(2);
        TrackInfo file = results.get(1);
        assertEquals("Song", file.title);
        assertEquals("Singer", file.artist);
        assertEquals("Record", file.album);
        assertEquals("1999", file.year);
        assertEquals("Pop", file.genre);
    }

    @Test
    public void unreadableTrackGivesNull() throws Exception {
        // The shadow throws for this path, and the task is expected to catch the error and deliver
        // one null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"),
                new IllegalArgumentException("not a media file"));
        new FileInfoTask(listener).execute("/sdcard/broken.mp3");
        awaitListener(1);
        // The size check shows that the failure reaches the listener exactly once.
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }
}
