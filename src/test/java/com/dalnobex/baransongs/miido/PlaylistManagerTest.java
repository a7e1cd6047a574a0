/*
 * Tests Audio521004_PlaylistManager through its intents: save, load, expand and cancel, plus the
 * status calls that read the stored status. Each test sets the static current playlist, starts an
 * intent and settles the SystemStandIn, so the work and its broadcasts finish before the
 * assertions run. Broadcasts records the named broadcasts under the manager's "broadcast." prefix,
 * and the tests read their order and their STATUS extra.
 */
package com.dalnobex.baransongs.miido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Key prefix for every extra; the tests append FILENAME, STATUS, MAX_AGE_MILLISECS and the
     * expand keys to it.
     */
    private static final String EXTRA = "com.dalnobex.baransongs.miido.PlaylistManager.extra.";
    private SystemStandIn system;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        system = new SystemStandIn();
        // A new SystemStandIn and Broadcasts for each test, so no test sees another test's
        // broadcasts or statics.
        broadcasts = new Broadcasts(system.app, Audio521004_PlaylistManager.getActionPrefix() + "broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
    }

    private static Intent intent(String action) {
        // An explicit intent to the manager whose action is the manager's prefix, then "action.",
        // then the given name.
        return new Intent(Audio521004_PlaylistManager.getActionPrefix() + "action." + action, null,
                org.robolectric.RuntimeEnvironment.getApplication(), Audio521004_PlaylistManager.class);
    }

    private void run(Intent intent) throws Exception {
        system.app.startService(intent);
        // settle runs the started IntentService and the main looper until both are idle, so the
        // broadcasts already sit in broadcasts.
        system.settle();
    }

    /**
     * Fixed metadata with no tracks, so later tests can compare the four fields, and the track
     * count after an expansion.
     */
    private static Playlist.Expander base() {
        Playlist.Expander base = new Playlist.Expander("id", "name");
        base.title = "Title";
        base.category = "Category";
        base.summary = "Summary";
        base.artwork = "artwork";
        return base;
    }

    private String lastStatus(String broadcast) {
        return broadcasts.last(broadcast).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void savedPlaylistLoadsBackWholeAndFresh() throws Exception {
        Audio521004_PlaylistManager.setCurrentPlaylist(base().addTracks(new String[]{"http://a/1.wav", "http://a/2.pls"},
                new String[]{"One", "Two"}, new String[]{"First", "Second"}, new String[]{"audio", "stream"}).build());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        // The in-memory playlist is dropped, so everything asserted next must come from the saved
        // file.
        Audio521004_PlaylistManager.setCurrentPlaylist(null);
        run(Audio521004_PlaylistManager.createLoadIntent(system.app, "list"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts.names());
        // This load passes no maximum age, and the status afterwards is FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio521004_PlaylistManager.getStatus(system.app));
        Playlist loaded = Audio521004_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("id", "name", "Title", "Category", "Summary", "artwork"),
                Arrays.asList(loaded.id, loaded.name, loaded.title, loaded.category, loaded.summary, loaded.artwork));
        assertEquals(2, loaded.tracks.size());
        AudioItem two = loaded.tracks.get(1);
        assertEquals(Arrays.asList("http://a/2.pls", "Two", "Second", "stream"), Arrays.asList(two.file, two.title, two.subtitle, two.trackType));
    }

    @Test
    public void loadsThatFindNoPlaylist() throws Exception {
        Audio521004_PlaylistManager.setCurrentPlaylist(base().build());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        // Overwrites the file's first eight bytes with a timestamp two days old; the test treats
        // the saved file as one that begins with its write time as a long.
        try (RandomAccessFile file = new RandomAccessFile(system.app.getFileStreamPath("list"), "rw")) {
            file.writeLong(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS); // written two days ago
        }
        // With a one-day limit, a file written two days ago is older than allowed, so it is
        // reported as STALE and not loaded.
        run(Audio521004_PlaylistManager.createLoadIntent(system.app, "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
        assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));

        run(Audio521004_PlaylistManager.createLoadIntent(system.app, "missing"));
        assertEquals("NOT_FOUND", lastStatus("PLAYLIST_NOT_LOADED"));

        try (FileOutputStream out = system.app.openFileOutput("corrupt", Context.MODE_PRIVATE)) {
            // Three bytes are too few to hold even the leading long, so the load fails with
            // ERROR_LOADING.
            out.write(new byte[]{1, 2, 3});
        }
        run(Audio521004_PlaylistManager.createLoadIntent(system.app, "corrupt"));
        assertEquals("ERROR_LOADING", lastStatus("PLAYLIST_NOT_LOADED"));

        // An empty filename is reported through ERROR, not PLAYLIST_NOT_LOADED.
        run(Audio521004_PlaylistManager.createLoadIntent(system.app, ""));
        assertEquals("ERROR_LOADING", lastStatus("ERROR"));
        // None of the four loads above may have produced a playlist.
        assertFalse(broadcasts.names().contains("PLAYLIST_LOADED"));
    }

    @Test
    public void expandAddsTheCatalogueArraysAndSaves() throws Exception {
        Audio521004_PlaylistManager.setCurrentPlaylist(base().build());
        run(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.catalogue_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.catalogue_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.catalogue_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.catalogue_track_types)
                .putExtra(EXTRA + "FILENAME", "list")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.names());
        Playlist expanded = Audio521004_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("Title", "Category", "Summary", "artwork"),
                Arrays.asList(expanded.title, expanded.category, expanded.summary, expanded.artwork));
        // The base playlist had no tracks, so all three come from the catalogue arrays, and the
        // third one is the song host's radio stream.
        assertEquals(3, expanded.tracks.size());
        AudioItem radio = expanded.tracks.get(2);
        assertEquals(Arrays.asList(SongHost.URL + "radio.pls", "Radio", "The song host's stream", "stream"),
                Arrays.asList(radio.file, radio.title, radio.subtitle, radio.trackType));
        // SAVE_AFTER_EXPANDING with a FILENAME writes the file and adds PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED.
        assertTrue(system.app.getFileStreamPath("list").exists());

        Audio521004_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, EXPAND fails with ERROR_EXPANDING.
        run(intent("EXPAND"));
        assertEquals("ERROR_EXPANDING", lastStatus("ERROR"));
    }

    @Test
    public void saveNeedsAPlaylistAndAName() throws Exception {
        // SystemStandIn cleared the current playlist, so there is nothing to save yet.
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        assertEquals("ERROR_SAVING", lastStatus("ERROR"));
        Audio521004_PlaylistManager.setCurrentPlaylist(base().build());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts.names());
        // The last failure is also kept as the status that getStatus reads back.
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio521004_PlaylistManager.getStatus(system.app));
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() throws Exception {
        Audio521004_PlaylistManager.setCurrentPlaylist(base().build());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        // One saved file, then a load of it and an expansion, each cancelled in turn.
        for (Intent work : new Intent[]{Audio521004_PlaylistManager.createLoadIntent(system.app, "list"),
                intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.catalogue_files)}) {
            IntentServiceController<Audio521004_PlaylistManager> service =
                    Robolectric.buildIntentService(Audio521004_PlaylistManager.class, work).create();
            // CANCEL goes to the same instance through onStartCommand before handleIntent runs the
            // queued work, so that work finds itself cancelled.
            service.get().onStartCommand(intent("CANCEL"), 0, 1); // arrives while the work is queued
            // handleIntent runs the work intent the controller was built with; settle then
            // delivers its broadcast.
            service.handleIntent().destroy();
            system.settle();
        }
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR", "ERROR"), broadcasts.names());
        // Entry 1 is the first ERROR, which comes from the cancelled load; the expansion's ERROR
        // comes last.
        assertEquals("CANCELLED_LOADING", broadcasts.received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", lastStatus("ERROR"));
    }

    @Test
    public void statusCallsAnswerFromTheSavedStatus() {
        // With no status stored yet, getStatus gives UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio521004_PlaylistManager.getStatus(system.app));
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // Writes each status's name under "STATUS" in the manager's preferences, so the status
            // calls must parse it back by name.
            system.app.getSharedPreferences("com.dalnobex.baransongs.miido.Audio521004.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", status.name()).commit();
            assertEquals(status, Audio521004_PlaylistManager.getStatus(system.app));
            // isExpanding holds only for EXPANDING, and EXPANDING also counts as loading and as
            // saving in the two calls below.
            assertEquals(status == PlaylistStatus.EXPANDING, Audio521004_PlaylistManager.isExpanding(system.app));
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
                    Audio521004_PlaylistManager.isLoadingOrExpanding(system.app));
            assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING,
                    Audio521004_PlaylistManager.isSavingOrExpanding(system.app));
        }
        // Reading the status does not set a current playlist.
        assertNull(Audio521004_PlaylistManager.getCurrentPlaylist());
    }
}
