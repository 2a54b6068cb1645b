package com.Ralritec.djremixviral.populer2021;

/**
 * Receives the metadata read for a track, on the main thread.
 */
interface MetadataCallback {
    void onMetadata(TrackMetadata result);
}
