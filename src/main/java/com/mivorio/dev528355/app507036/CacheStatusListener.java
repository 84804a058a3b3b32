/*
 * Callback that receives the key of a cache entry together with the state it has just moved to.
 */
package com.mivorio.dev528355.app507036;

public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState newState);
}
