/*
 * Mutable record for one cached track: its state, whether its file is on disk, that file's name
 * and a progress value, all public and written in place by callers. empty() gives NONE, not
 * downloaded, an empty name and progress 0.
 */
package com.mivorio.dev528355.app507036;

/**
 * One entry of the track cache, keyed by the track's URI in AudioCacheMap. fileName is the name of
 * the cached file inside the cache directory; AudioCacheService.getFilePath turns it into a path.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * Kept apart from state; the cache check in MivorioAudioActivity compares both against the
     * files on disk.
     */
    public boolean downloaded;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
