/*
 * Holds, for the audio side, the last playlist handed over by the playlist managers.
 */
package com.bravotra.aasongs;

/**
 * The audio side's hold on the playlist that it works on: the PlaylistManagers hand it each
 * playlist that they load or expand.
 */
final class AudioService {
    /**
     * Volatile, so a thread that reads it sees the latest loaded or expanded playlist. Both
     * methods simply replace it.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
