/*
 * Turns the cache's broadcasts into a single callback per download call. download registers a
 * receiver for the downloaded, already-in-cache and status-changed broadcasts, and only then asks
 * the AudioCacheManager to fetch the URL. The receiver ignores broadcasts for other URLs, reports
 * the first outcome for its own URL and unregisters itself. Every call gets its own receiver, so
 * two calls for the same URL are both answered.
 */
package com.bravotra.aasongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads one URL through the bound AudioCacheManager and tells its listener the result that
 * the cache broadcasts for that URL: the local file on DOWNLOADED or ALREADY_IN_CACHE, or an error
 * code: ERROR_FAILED when the download ends in ERROR, ERROR_CANCELLED when it is cancelled, and
 * ERROR_NOT_STARTED when it cannot start (no cache, no network).
 */
public class Downloader {
    public static final int ERROR_FAILED = -1;
    public static final int ERROR_CANCELLED = -2;
    public static final int ERROR_NOT_STARTED = -3;

    public interface DownloadListener {
        void onDownloadResult(DownloadResult result);

        void onDownloadError(String fileName, int errorCode);
    }

    private final LocalBroadcastManager broadcastManager;
    private final AudioCacheManager cacheManager;

    public Downloader(Context context, AudioCacheManager cacheManager) {
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        this.cacheManager = cacheManager;
    }

    public void download(final String url, final DownloadListener listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (AudioCacheService.BROADCAST_STATUS_CHANGED.equals(action)) {
                    // Status broadcasts name their item in the FILE extra, while the downloaded
                    // and already-in-cache broadcasts use FROM_URI, so the URL is matched
                    // differently in each branch.
                    if (!url.equals(intent.getStringExtra("com.bravotra.aasongs.extra.FILE")))
                        return;
                    String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                    // Only ERROR and CANCELLED end the wait; other statuses such as DOWNLOADING
                    // leave the receiver registered. Unregistering before the listener runs keeps
                    // a later broadcast from calling it a second time.
                    if (CacheItem.CacheStatus.ERROR.name().equals(status)) {
                        broadcastManager.unregisterReceiver(this);
                        listener.onDownloadError(url, ERROR_FAILED);
                    } else if (CacheItem.CacheStatus.CANCELLED.name().equals(status)) {
                        broadcastManager.unregisterReceiver(this);
                        listener.onDownloadError(url, ERROR_CANCELLED);
                    }
                } else if (url.equals(intent.getStringExtra("com.bravotra.aasongs.extra.FROM_URI"))) {
                    broadcastManager.unregisterReceiver(this);
                    listener.onDownloadResult(new DownloadResult(intent.getStringExtra("com.bravotra.aasongs.extra.TO_PATH")));
                }
            }
        };
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered first: the cache may broadcast the result before download returns.
        broadcastManager.registerReceiver(receiver, filter);
        // When the download cannot start, the receiver is removed at once so it does not stay
        // registered for a broadcast that never comes, and the error is reported synchronously
        // from download.
        if (cacheManager == null || !cacheManager.downloadFile(url)) {
            broadcastManager.unregisterReceiver(receiver);
            listener.onDownloadError(url, ERROR_NOT_STARTED);
        }
    }
}
