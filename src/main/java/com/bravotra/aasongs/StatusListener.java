/*
 * Callback that is told the new status of the cache item with the given key.
 */
package com.bravotra.aasongs;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
