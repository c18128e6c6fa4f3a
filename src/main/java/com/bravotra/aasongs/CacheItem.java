/*
 * One cache entry. Its mutable fields are changed by AudioCacheMap under the map's lock and are
 * saved to and read from JSON by name.
 */
package com.bravotra.aasongs;

/**
 * One entry of an AudioCacheMap: the track's URL (key), the name of its file in the cache folder,
 * its status, whether the file has been downloaded, and the download progress in bytes.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    /**
     * An empty file name means no file yet. getFilePath then returns "".
     */
    public String fileName = "";
    public CacheStatus status = CacheStatus.READY;
    public boolean downloaded;
    public int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * Each call returns a new item with a null key, so changing it never affects any map or later
     * lookups.
     */
    public static CacheItem empty() {
        return new CacheItem(null);
    }
}
