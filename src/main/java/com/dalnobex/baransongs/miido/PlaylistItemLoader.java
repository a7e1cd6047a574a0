/*
 * Decides from the URL path's suffix whether a track's file is a .pls or .m3u playlist. Any other
 * file goes straight back to the listener, and a playlist is read over the network only until its
 * first entry is found. Each load makes exactly one listener call, on the caller's thread.
 */
package com.dalnobex.baransongs.miido;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Finds what a track plays. A file that names a .pls or .m3u playlist is fetched and its first
 * entry is the item; any other file is itself the item. Runs off the UI thread.
 */
final class PlaylistItemLoader {
    interface Listener {
        void onPlaylistItem(PlaylistItem playlistItem);

        void onPlaylistError(String message, int errorType);
    }

    private PlaylistItemLoader() {
    }

    static void load(String file, Listener listener) {
        String path = String.valueOf(Uri.parse(file).getPath()).toLowerCase(Locale.ROOT);
        boolean pls = path.endsWith(".pls");
        if (!pls && !path.endsWith(".m3u")) {
            listener.onPlaylistItem(new PlaylistItem(file));
            return;
        }

        String entry = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(file).openStream(), StandardCharsets.UTF_8))) {
            for (String line; entry == null && (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (pls ? line.matches("(?i)file\\d+=.+") : !line.isEmpty() && !line.startsWith("#")) {
                    entry = pls ? line.substring(line.indexOf('=') + 1).trim() : line;
                }
            }
        } catch (IOException e) {
            // A read failure reports -1 with the exception's message; a playlist without an entry
            // reports -3 below.
            listener.onPlaylistError(e.getMessage(), -1);
            return;
        }

        if (entry == null) {
            listener.onPlaylistError("The playlist " + file + " holds no entry", -3);
        } else {
            listener.onPlaylistItem(new PlaylistItem(entry));
        }
    }
}
