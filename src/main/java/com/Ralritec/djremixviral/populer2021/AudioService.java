package com.Ralritec.djremixviral.populer2021;

import android.media.MediaPlayer;

/**
 * The player's side: it holds the one {@link MediaPlayer} that plays tracks, and learns from the
 * playlist managers which playlist it plays from and when that playlist is replaced.
 */
final class AudioService {

    /** The playlist that tracks are played from: the one loaded last. */
    private static Playlist playlist;
    private static MediaPlayer player;

    private AudioService() {
    }

    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The source playlist is handed in before its expanded copy replaces it, so the playback
     * from it stops.
     */
    static synchronized void onPlaylistExpanded(Playlist source) {
        if (source == playlist) {
            playlist = null;
            release();
        }
    }

    /** Plays a prepared player in place of the one that played before. */
    static synchronized void play(MediaPlayer prepared) {
        release();
        player = prepared;
        player.start();
    }

    private static void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
