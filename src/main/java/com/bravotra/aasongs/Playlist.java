/*
 * Holds a playlist and two helpers that produce one: PlaylistLoader parses or writes the JSON
 * file, and PlaylistExpander builds a playlist from parallel arrays. Both helpers keep a volatile
 * state that another thread may set to CANCELLED. Their work checks that state between steps, so a
 * cancel takes effect at the next check rather than at once.
 */
package com.bravotra.aasongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. PlaylistLoader reads and writes it as a JSON file in
 * the app's storage; PlaylistExpander builds it from the track arrays of the resources.
 */
public class Playlist {
    public final String id;
    public final String name;
    /**
     * The optional metadata starts as empty strings; when a key is missing, load's optString also
     * gives an empty string.
     */
    public String author = "";
    public String artwork = "";
    public String genre = "";
    public String year = "";
    public String description = "";
    public String link = "";
    public String imageUrl = "";
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist file with the time it was saved (timestamp), or saves one. A load stops
     * when its state turns CANCELLED.
     */
    public static class PlaylistLoader {
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * No method sets CANCELLED; a caller assigns it, and volatile makes that write visible to
         * the thread running load.
         */
        public volatile State state = State.IDLE;
        /**
         * Taken from the file on load and from the clock on save.
         */
        public long timestamp;
        /**
         * Null until a load completes, unless it was given to the constructor; save needs it set.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try {
                // Reads from the app's files directory, the same place that save writes to with
                // openFileOutput.
                JSONObject json = new JSONObject(AudioCacheMap.readText(context.getFileStreamPath(filename)));
                // A cancel during the read returns here with state CANCELLED and playlist
                // unchanged.
                if (isCancelled())
                    return;
                // id and name are required; getString throws when either is missing, which ends
                // the load as FAILED. The metadata keys are optional.
                Playlist read = new Playlist(json.getString("id"), json.getString("name"));
                read.author = json.optString("author");
                read.artwork = json.optString("artwork");
                read.genre = json.optString("genre");
                read.year = json.optString("year");
                read.description = json.optString("description");
                read.link = json.optString("link");
                read.imageUrl = json.optString("imageUrl");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Each track needs all four keys, and a single missing key fails the whole
                    // load.
                    read.tracks.add(new AudioItem(track.getString("title"), track.getString("path"),
                            track.getString("description"), track.getString("type")));
                }
                timestamp = json.getLong("timestamp");
                playlist = read;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // LOADED is set only if no cancel arrived, so a cancelled load never reports success.
            if (!isCancelled())
                state = State.LOADED;
        }

        /**
         * Returns the loaded playlist or the one given to the constructor; with neither, it
         * returns null.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the time of saving as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", track.title).put("path", track.path)
                            .put("description", track.description).put("type", track.type));
                }
                // The timestamp is taken before the write, so it changes even when the write then
                // fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("author", playlist.author).put("artwork", playlist.artwork)
                        .put("genre", playlist.genre).put("year", playlist.year)
                        .put("description", playlist.description).put("link", playlist.link)
                        .put("imageUrl", playlist.imageUrl).put("tracks", tracks);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // SAVED is reached only when nothing above threw; save does not look at CANCELLED.
            state = State.SAVED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a playlist with the given metadata and one track for each file of setTracks.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private final String id;
        private final String name;
        public String author = "";
        public String artwork = "";
        public String genre = "";
        public String year = "";
        public String description = "";
        public String link = "";
        public String imageUrl = "";
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * volatile so that a cancel from one thread is seen by a loop running on another.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** The arrays run parallel to files; a missing entry reads as an empty string. */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander stays CANCELLED; otherwise it becomes RUNNING.
            if (!isCancelled())
                state = State.RUNNING;
            // Clearing first makes a second call replace the tracks instead of appending to them.
            tracks.clear();
            // files sets the number of tracks, and a cancel stops the loop between tracks. With 3
            // files and 2 titles, the third track gets an empty title.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), entry(types, i)));
            }
            return this;
        }

        private static String entry(String[] array, int i) {
            return i < array.length ? array[i] : "";
        }

        /**
         * build works in any state, cancelled included, and returns whatever tracks setTracks
         * produced; only an expander that was not cancelled moves to DONE.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.year = year;
            playlist.description = description;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            // addAll copies the items into the new playlist's own list, so a later setTracks does
            // not change a playlist already built.
            playlist.tracks.addAll(tracks);
            if (!isCancelled())
                state = State.DONE;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
