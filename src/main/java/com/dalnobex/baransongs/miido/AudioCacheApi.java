/*
 * The cache operations that the screen calls on the bound service, each keyed by the track's URL.
 */
package com.dalnobex.baransongs.miido;

/**
 * The calls that the screen makes on the bound AudioCacheService.
 */
public interface AudioCacheApi {
    boolean downloadFile(String url);

    boolean deleteCachedFile(String url);

    boolean isCached(String url);

    String getFilePath(String url);

    CacheItem getItem(String url);
}
