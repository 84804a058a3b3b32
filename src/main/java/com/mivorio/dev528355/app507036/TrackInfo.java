/*
 * Each tag is copied once in the constructor. No reference to the retriever is kept, so the caller
 * can release it once the constructor returns.
 */
package com.mivorio.dev528355.app507036;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags as read from its file or asset. A tag the track doesn't carry is null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    /**
     * Tag text as stored in the track, not parsed or checked as a number.
     */
    public String year;
    public String genre;

    /** Reads the tags from a retriever whose data source is already set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
