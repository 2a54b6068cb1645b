package com.Ralritec.djremixviral.populer2021;

/**
 * One entry of an {@link AudioCacheMap}: a remote audio file and its local copy.
 */
public final class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** The URI of the remote file. */
    final String key;
    /** The local path the file is downloaded to, or "" before one is set. */
    String path = "";
    /** True once the file is downloaded to path. */
    boolean flag;
    CacheStatus status = CacheStatus.READY;
    int value;

    CacheItem(String key) {
        this.key = key;
    }

    static CacheItem empty() {
        return new CacheItem("");
    }
}
