/*
 * Drives the main screen through taps and long presses on its track list, and checks what reaches
 * the player, the cache, dialogs, the now-playing line, the notification and toasts. setUp
 * launches the screen with SongHost running; tap and longPress call the list's listeners directly
 * and settle before asserting. Robolectric shadows supply the media tags, the player states and
 * the background executor.
 */
package com.dalnobex.baransongs.miido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String MORNING = SongHost.URL + "morning.wav";
    private SystemStandIn system;
    private ActivityController<Audio521004> controller;
    private Audio521004 screen;
    private ListView list;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        SongHost.start();
        system = new SystemStandIn();
        controller = (ActivityController<Audio521004>) system.launch();
        screen = controller.get();
        list = screen.findViewById(R.id.tracks);
    }

    private void tap(int row) throws Exception {
        // A null view is passed; the row position and id carry the choice.
        list.performItemClick(null, row, row);
        system.settle();
    }

    private void longPress(int row) throws Exception {
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        system.settle();
    }

    private MediaPlayer player() {
        // Reads the player field of the running AudioService, which stays null in a test where
        // nothing played.
        return system.service(AudioService.class).player;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void longPressDownloadsPlaysFromTheCacheAndDeletes() throws Exception {
        // A long press on a track that isn't cached downloads it.
        longPress(0);
        assertTrue(SystemStandIn.rows(screen).get(0).endsWith("| DOWNLOADED"));
        AudioCacheService cache = system.service(AudioCacheService.class);
        String path = cache.getFilePath(MORNING);
        // A cached track plays from its local file rather than from the URL.
        tap(0);
        assertEquals(DataSource.toDataSource(path), shadowOf(player()).getDataSource());

        // A long press on a cached track deletes its file and sets the row back to READY.
        longPress(0);
        assertTrue(SystemStandIn.rows(screen).get(0).endsWith("| READY"));
        assertFalse(new File(path).exists());

        // A 404 for evening.wav turns into a toast with the status line.
        SongHost.answer("/evening.wav", 404, "text/plain", "");
        longPress(1);
        assertEquals("404 Not Found", ShadowToast.getTextOfLatestToast());
        longPress(2); // a stream is not cached
        assertTrue(SystemStandIn.rows(screen).get(2).endsWith("| "));

        // Pausing and stopping the screen asks the cache to save, but only if something changed.
        controller.pause().stop();
        Intent save = shadowOf(system.app).getNextStartedService();
        assertEquals("com.dalnobex.baransongs.miido.AudioCache.action.SAVE_CACHE", save.getAction());
        assertTrue(save.getBooleanExtra("com.dalnobex.baransongs.miido.extra.ONLY_IF_CHANGED", false));
    }

    @Test
    public void tapPlaysATrackAndShowsItsTags() throws Exception {
        // Tags for the morning URL, which the dialog and the now-playing line must show in order.
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Larks");
        ShadowMediaMetadataRetriever.addMetadata(MORNING, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Early");
        tap(0);
        MediaPlayer morning = player();
        assertEquals(DataSource.toDataSource(MORNING), shadowOf(morning).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(morning).getState());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog lines are the row's title, then the title, artist and album tags, then the
        // description.
        assertEquals("Morning\nSunrise\nThe Larks\nEarly\nA short song for the morning", message(dialog));
        assertEquals("Morning - Sunrise - The Larks - Early - A short song for the morning",
                ((TextView) screen.findViewById(R.id.now_playing)).getText().toString());
        // nowPlayingReady becomes true once the tags are shown.
        assertTrue(screen.nowPlayingReady);
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.title);
        // The playing row's title is bold.
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        Notification notification = shadowOf((NotificationManager) system.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The notification shows the row's title, with the app name as its text.
        assertEquals("Morning", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Miido", notification.extras.getString(Notification.EXTRA_TEXT));

        tap(1); // a file with no tags, in the first one's place
        // Playing another track ends the first player; for a file without tags, the dialog shows
        // only the title and the description.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(morning).getState());
        assertEquals(DataSource.toDataSource(SongHost.URL + "evening.wav"), shadowOf(player()).getDataSource());
        assertEquals("Evening\nA short song for the evening", message(ShadowDialog.getLatestDialog()));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The player is read before settle so the check after it is on the evening player, which
        // the dialog's positive button ends.
        MediaPlayer evening = player();
        system.settle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(evening).getState());
    }

    @Test
    public void tapOnAStreamPlaysItsPlaylistsFirstEntry() throws Exception {
        tap(2);
        // The stream row's file is a playlist, and its first entry, radio.wav, is what the player
        // gets.
        assertEquals(DataSource.toDataSource(SongHost.URL + "radio.wav"), shadowOf(player()).getDataSource());
        assertEquals("Radio\nThe song host's stream", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void errorsShowAsToasts() throws Exception {
        SongHost.answer("/radio.pls", 404, "text/plain", "");
        tap(2);
        // The 404 makes opening the URL fail, and the toast shows that exception's message, which
        // here is the playlist's URL.
        assertEquals(SongHost.URL + "radio.pls", ShadowToast.getTextOfLatestToast());
        // A .pls with NumberOfEntries but no FileN lines holds no entry.
        SongHost.answer("/radio.pls", 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=0\n");
        tap(2);
        assertEquals("The playlist " + SongHost.URL + "radio.pls holds no entry", ShadowToast.getTextOfLatestToast());
        // Neither failure created a player.
        assertNull(player());

        // A tag read that throws shows unable_to_get_track_info and leaves nowPlayingReady false.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(MORNING), new IllegalArgumentException());
        tap(0);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.nowPlayingReady);
        int toasts = ShadowToast.shownToastCount();
        // With tasks dropped, the screen must give up by itself within 15 seconds and show the
        // same toast exactly once.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // a tag read that never ends
        // Calls the listener directly, so the playlist step is skipped and only the tag read is
        // left hanging.
        new Audio521004.PlaylistItemListener(screen, (AudioItem) list.getItemAtPosition(1)).onPlaylistItem(new PlaylistItem(SongHost.URL + "evening.wav"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Later tasks run inline again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // EXPAND is started for the manager after the current playlist is cleared, and its
        // ERROR_EXPANDING status appears as a toast.
        Audio521004_PlaylistManager.setCurrentPlaylist(null);
        system.app.startService(new Intent(Audio521004_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                system.app, Audio521004_PlaylistManager.class));
        system.settle();
        assertEquals("ERROR_EXPANDING", ShadowToast.getTextOfLatestToast());
    }
}
