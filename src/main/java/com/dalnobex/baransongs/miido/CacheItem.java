/*
 * Holds one URL's cache state: its status, whether its file is downloaded, a progress count and a
 * file path, with an untracked default.
 */
package com.dalnobex.baransongs.miido;

/**
 * The cache's record of one URL.
 */
public class CacheItem {
    public enum cache_item_status {QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR}

    cache_item_status status = cache_item_status.READY;
    boolean downloaded;
    int progress;
    String filePath = "";

    /**
     * An item for an untracked key: READY, not downloaded, no path.
     */
    static CacheItem cache_item_none() {
        return new CacheItem();
    }
}
