/*
 * Plain public counters filled by StreamInfoTask.parse; the title is package-private and read
 * through getSongTitle.
 */
package com.mivorio.dev528355.app507036;

/**
 * A live stream's status as its server's status page gives it. empty() is the one instance that
 * stands for "no status"; callers compare it by reference.
 */
public class TrackInfo2 {
    /**
     * All counters 0 and title "". A parsed instance holding the same values is still not empty(),
     * because callers compare by reference.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    /** Nonzero while the server has a source on the air. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * Starts as "" and parse sets a trimmed string, so it is never null.
     */
    String songTitle = "";

    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The song on the air, or "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
