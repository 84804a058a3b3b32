package com.mivorio.dev528355.app507036;

/**
 * The interface AudioCacheService implements; the screens keep a field of this type for the time
 * they are bound to the cache service. It declares no members.
 */
public interface TrackInfoLoader {
}
