/*
 * Holds the local path that Downloader reports for a URL that finished downloading or was already
 * cached.
 */
package com.bravotra.aasongs;

/**
 * A finished download: the path of the track's file in the audio cache.
 */
public class DownloadResult {
    public final String path;

    public DownloadResult(String path) {
        this.path = path;
    }
}
