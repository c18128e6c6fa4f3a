/*
 * An immutable record of one playlist track. Its path holds the URL used as the audio cache key.
 */
package com.bravotra.aasongs;

/**
 * One track of a playlist: its title, the URL of its file (path), a description and its type.
 */
public class AudioItem {
    /**
     * The fields are final, so an item can be shared between threads once it is built.
     */
    public final String title;
    public final String path;
    public final String description;
    public final String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
