package com.mivorio.dev528355.app507036;

/**
 * The cache settings the screens read when they bring their cache records in line with the files:
 * whether cached files are checked on disk, and whether queued downloads are started again. The app
 * offers no setting for them, so both are on.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
