/*
 * Callback through which a TrackInfo is delivered.
 */
package com.bravotra.aasongs;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
