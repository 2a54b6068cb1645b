package com.Ralritec.djremixviral.populer2021;

/**
 * The metadata of a track, as its file gives it.
 */
final class TrackMetadata {

    final String artist;
    final String album;
    final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
