/*
 * Launches the app twice in one test. The first start must build the track list from the catalogue
 * and save it; the second start, with the in-memory playlist cleared, must read the saved file
 * instead and show the same rows, title and artwork.
 */
package com.dalnobex.baransongs.miido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Each row reads as title, description and cache status; the stream row has no status.
     */
    private static final List<String> CATALOGUE = Arrays.asList(
            "Morning | A short song for the morning | READY",
            "Evening | A short song for the evening | READY",
            "Radio | The song host's stream | ");

    @Test
    public void firstRunExpandsTheCatalogueAndTheNextRunLoadsTheSavedPlaylist() throws Exception {
        SystemStandIn system = new SystemStandIn();
        ActivityController<? extends Activity> first = system.launch();
        assertEquals(CATALOGUE, SystemStandIn.rows(first.get()));
        assertEquals(PlaylistStatus.SAVED, Audio521004_PlaylistManager.getStatus(system.app));
        first.pause().stop().destroy();
        system.settle();

        // With the held playlist cleared, only the saved file can supply it, which the FRESH
        // status confirms.
        Audio521004_PlaylistManager.setCurrentPlaylist(null); // as in a new process
        Activity next = system.launch().get();
        assertEquals(PlaylistStatus.FRESH, Audio521004_PlaylistManager.getStatus(system.app));
        assertEquals(CATALOGUE, SystemStandIn.rows(next));
        assertEquals("Miido", next.getTitle().toString());
        assertNotNull(((ImageView) next.findViewById(R.id.artwork)).getDrawable());
    }
}
