/*
 * Holds the title, artist and album tags read from a track's file; each value is fixed once built.
 */
package com.dalnobex.baransongs.miido;

/**
 * The tags of a track's file; a tag the file lacks is null.
 */
public class TrackInfo {
    final String track; // The title tag
    final String artist;
    final String album;

    TrackInfo(String track, String artist, String album) {
        this.track = track;
        this.artist = artist;
        this.album = album;
    }
}
