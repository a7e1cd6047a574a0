/*
 * One playlist entry, fixed at creation; file serves as the cache key, and trackType decides
 * whether the track is cached and tag-read or handled as a stream.
 */
package com.dalnobex.baransongs.miido;

/**
 * A track of a playlist.
 */
public class AudioItem {
    final String file; // URL of the track, or of the playlist that holds a stream
    final String title;
    final String subtitle; // The track's description
    final String trackType; // "audio" (a file, cached, its tags read) or "stream"

    AudioItem(String file, String title, String subtitle, String trackType) {
        this.file = file;
        this.title = title;
        this.subtitle = subtitle;
        this.trackType = trackType;
    }
}
