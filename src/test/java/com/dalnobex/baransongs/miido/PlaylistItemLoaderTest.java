/*
 * Tests that PlaylistItemLoader reports the first entry of an M3U or PLS playlist served by
 * SongHost, or an error type when the list has no entry. It also checks that a URL that is not a
 * playlist comes back as it stands. itemOf folds every callback into one string, so each assertion
 * reads a URL or an error number.
 */
package com.dalnobex.baransongs.miido;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistItemLoaderTest {
    /**
     * Collects only the callbacks made before load returns, so the assertions rely on the listener
     * being called synchronously.
     */
    private static String itemOf(String file) {
        StringBuilder result = new StringBuilder();
        PlaylistItemLoader.load(file, new PlaylistItemLoader.Listener() {
            @Override
            public void onPlaylistItem(PlaylistItem playlistItem) {
                result.append(playlistItem.url);
            }

            @Override
            public void onPlaylistError(String message, int errorType) {
                // The error type is appended as its decimal text, so an error reads as a number
                // such as "-3".
                result.append(errorType);
            }
        });
        return result.toString();
    }

    @Test
    public void firstEntryOfPlsAndM3uOrTheFileItself() throws Exception {
        SongHost.start();
        SongHost.answer("/list.m3u", 200, "audio/x-mpegurl", "#EXTM3U\n\n#EXTINF:-1,One\nhttp://a/1.mp3\nhttp://a/2.mp3\n");
        // The upper-case ".PLS" path and the lower-case "file1" key check that neither needs a
        // fixed case.
        SongHost.answer("/list.PLS", 200, "audio/x-scpls", "[playlist]\nTitle1=One\nfile1=http://a/1.ogg\nFile2=http://a/2.ogg\n");
        SongHost.answer("/empty.m3u", 200, "audio/x-mpegurl", "#EXTM3U\n");
        assertEquals("http://a/1.mp3", itemOf(SongHost.URL + "list.m3u"));
        assertEquals("http://a/1.ogg", itemOf(SongHost.URL + "list.PLS"));
        // The list holds only its header line, so it has no entry and the loader reports an error.
        assertEquals("-3", itemOf(SongHost.URL + "empty.m3u"));
        // ".pls" appears only in the query, not in the path, and the expected item is the URL
        // unchanged.
        assertEquals("http://nowhere.invalid/song.mp3?list.pls", itemOf("http://nowhere.invalid/song.mp3?list.pls"));
    }
}
