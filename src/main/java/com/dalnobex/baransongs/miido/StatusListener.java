/*
 * Told when a cached file's status changes, with its name and its new status.
 */
package com.dalnobex.baransongs.miido;

public interface StatusListener {
    void onStatusChanged(String filename, CacheItem.cache_item_status status);
}
