package com.Ralritec.djremixviral.populer2021;

import android.media.MediaPlayer;

/**
 * What {@link TrackLoader} loaded: a prepared player, or null when the track can't be played.
 */
final class TrackResult {

    final MediaPlayer player;

    TrackResult(MediaPlayer player) {
        this.player = player;
    }
}
