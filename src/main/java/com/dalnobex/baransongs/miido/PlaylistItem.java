/*
 * Carries the URL that the player is given for a track.
 */
package com.dalnobex.baransongs.miido;

/**
 * What a track plays: the track's own file, or the first entry of the playlist that it names.
 */
public class PlaylistItem {
    final String url;

    PlaylistItem(String url) {
        this.url = url;
    }
}
