/*
 * Immutable holder of a track's artist, album and year, as passed to TrackInfoListener.
 */
package com.bravotra.aasongs;

/**
 * The tags of a track's file; a missing tag is an empty string.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
