/*
 * The operations a bound client can perform on the audio cache. In this document the player screen
 * calls switchTo once connected, and later calls isDownloaded and getFilePath to read a track's
 * tags. Keys are the tracks' URLs, as in AudioCacheMap.
 */
package com.bravotra.aasongs;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache (AudioCacheService through its LocalBinder).
 */
public interface AudioCacheManager {
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);

    void switchTo(String newFilename);

    void loadAndMerge(String newFilename);

    CacheItem getItem(String key);

    boolean isInCache(String key);

    boolean isDownloaded(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String getAudioCacheDir();

    void setStatus(String key, CacheItem.CacheStatus status);

    void setProgress(String key, int progress);

    void setProgressWithStatus(String key, int progress, CacheItem.CacheStatus status);

    void setDownloadedFlag(String key, boolean downloaded);
}
