/*
 * Receives the tag information found for a track, as a TrackInfo.
 */
package com.dalnobex.baransongs.miido;

public interface ResultCallback {
    void onResult(TrackInfo trackInfo);
}
