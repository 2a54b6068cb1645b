package com.Ralritec.djremixviral.populer2021;

/**
 * A track of a {@link Playlist}: a local path or a remote URL, with its title, description and
 * type.
 */
final class AudioItem {

    final String file;
    final String title;
    final String description;
    final String type;

    AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
