package com.Ralritec.djremixviral.populer2021;

/**
 * The audio cache, as {@link AudioCacheService} offers it.
 */
public interface AudioCacheManager {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
