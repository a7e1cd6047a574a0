/*
 * Drives AudioCacheService through its bound API and through started intents, fetching files from
 * SongHost.URL, and checks the recorded local broadcasts, the cache's items and the cache file on
 * disk. Each test starts from the file "cache" selected in setUp and calls settle after each
 * request before asserting. The tests cover downloading, repeats, failures, deletion, saving and
 * loading, merging another cache file, and a download that ends after the selected cache changed.
 */
package com.dalnobex.baransongs.miido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String EXTRA = "com.dalnobex.baransongs.miido.extra.";
    private static final String MORNING = SongHost.URL + "morning.wav";
    private static final String EVENING = SongHost.URL + "evening.wav";
    private SystemStandIn system;
    private AudioCacheService service;
    private AudioCacheApi api;
    private Broadcasts broadcasts;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        SongHost.start();
        system = new SystemStandIn();
        service = system.service(AudioCacheService.class);
        // onBind returns a ServiceBinder, whose service is the API object the tests call.
        api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent())).getService();
        // Registered before selectCache, so whatever that selection broadcasts is recorded as
        // well.
        broadcasts = new Broadcasts(system.app, "com.dalnobex.baransongs.miido.AudioCache.broadcast.", "STATUS_CHANGE",
                "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR");
        service.selectCache("cache", false);
        system.settle();
    }

    private void start(String action, Intent extras) throws Exception {
        // The action suffix picks the service's operation, and the extras carry its arguments.
        system.app.startService(new Intent("com.dalnobex.baransongs.miido.AudioCache.action." + action, null, system.app, AudioCacheService.class)
                .putExtras(extras));
        system.settle();
    }

    private void download(String url) throws Exception {
        // downloadFile answers true when it accepts the request; the outcome is checked only after
        // settle.
        assertTrue(api.downloadFile(url));
        system.settle();
    }

    @Test
    public void downloadCachesTheFileSendsAutoplayAndSaves() throws Exception {
        // A second recorder watches FileDownloader's own PROGRESS broadcasts.
        Broadcasts downloader = new Broadcasts(system.app, "com.dalnobex.baransongs.miido.FileDownloader.broadcast.", "PROGRESS");
        PendingIntent autoplay = PendingIntent.getBroadcast(system.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        start("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", MORNING).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        assertTrue(api.isCached(MORNING));
        assertEquals(CacheItem.cache_item_status.DOWNLOADED, api.getItem(MORNING).status);
        File file = new File(api.getFilePath(MORNING));
        assertEquals(new File("stubs/host/morning.wav").length(), file.length());
        // Index 0 is left out; the six after it must come in this order: two STATUS_CHANGE, then
        // DOWNLOADING, STATUS_CHANGE, DOWNLOADED and SAVED.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED", "SAVED"),
                broadcasts.names().subList(1, 7));
        // Index 4 is the third STATUS_CHANGE, the one that carries the URL as FILE and DOWNLOADED
        // as STATUS.
        assertEquals(Arrays.asList(MORNING, "DOWNLOADED"), Arrays.asList(broadcasts.received.get(4).getStringExtra(EXTRA + "FILE"),
                broadcasts.received.get(4).getStringExtra(EXTRA + "STATUS")));
        // The last PROGRESS reports the full file length as bytes received.
        assertEquals(file.length(), downloader.last("PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        // The autoplay PendingIntent is the first broadcast the app sends.
        assertEquals("autoplay", shadowOf(system.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The cache file on disk already records the download, so the save has run.
        assertTrue(AudioCacheLoader.read(system.app, "cache").isCached(MORNING));
    }

    @Test
    public void alreadyCachedUrlLeavesTheDownloadCountAlone() throws Exception {
        download(MORNING);
        // The second request for the same URL answers ALREADY_IN_CACHE, and foreground is stopped
        // after it just as after a real download.
        download(MORNING);
        assertEquals("ALREADY_IN_CACHE", broadcasts.names().get(broadcasts.names().size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A later new download still stops foreground and reaches the saved file.
        download(EVENING);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(AudioCacheLoader.read(system.app, "cache").isCached(EVENING));
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        // The host answers broken.wav with status 500 and page.wav with an HTML page.
        SongHost.answer("/broken.wav", 500, "text/plain", "");
        SongHost.answer("/page.wav", 200, "text/html", "<html></html>");
        download(SongHost.URL + "broken.wav");
        // FileDownloader builds the message from the status code first.
        assertTrue(broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("500"));
        download(SongHost.URL + "page.wav");
        // The HTML page is refused by its content type, and the item's status becomes ERROR.
        assertTrue(broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.cache_item_status.ERROR, api.getItem(SongHost.URL + "page.wav").status);

        // With no active network, downloadFile refuses at once and leaves the URL untracked.
        shadowOf((ConnectivityManager) system.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(api.downloadFile(EVENING));
        assertFalse(service.isTracked(EVENING));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        download(MORNING);
        // The path is kept before the delete so the file can be checked afterwards.
        File file = new File(api.getFilePath(MORNING));
        start("DELETE", new Intent().putExtra(EXTRA + "FROM_URI", MORNING));
        assertEquals(MORNING, broadcasts.last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(api.isCached(MORNING));
        // After deletion the item reads as READY again.
        assertEquals(CacheItem.cache_item_status.READY, api.getItem(MORNING).status);

        File folder = new File(file.getParent(), "folder");
        assertTrue(new File(folder, "inside").mkdirs()); // a folder that is not empty can't be deleted
        // EVENING is marked downloaded with the folder as its path, so deleting it hands
        // File.delete a folder that still holds a file, and the delete fails.
        service.setDownloaded(EVENING, true);
        service.cache.setFilePath(EVENING, folder.getPath());
        assertTrue(api.deleteCachedFile(EVENING));
        system.settle();
        // The failed delete reports ERROR with the path and keeps the item cached.
        assertEquals("Unable to delete " + folder.getPath(), broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(api.isCached(EVENING));
    }

    @Test
    public void savedCacheLoadsBackWhole() throws Exception {
        download(MORNING);
        // Position of the last SAVED before the conditional save, to compare against afterwards.
        int saves = broadcasts.names().lastIndexOf("SAVED");
        start("SAVE_CACHE", new Intent().putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(saves, broadcasts.names().lastIndexOf("SAVED")); // nothing changed since
        service.saveFile("cache");
        // saveFile starts a saver intent; running the saver here by hand writes the file while its
        // SAVED broadcast still waits on the main looper.
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(system.app).getNextStartedService());
        // The pause separates the save and the following change in time.
        Thread.sleep(2);
        service.setStatus(EVENING, CacheItem.cache_item_status.QUEUED); // changed before SAVED arrives
        system.settle();
        // Because the change came after the save, this ONLY_IF_CHANGED save writes again, and
        // EVENING appears in the file.
        start("SAVE_CACHE", new Intent().putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertTrue(AudioCacheLoader.read(system.app, "cache").isTracked(EVENING));
        // FILENAME saves to another file, and the SAVED broadcast names it.
        start("SAVE_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "copy"));
        assertEquals("copy", broadcasts.last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        String path = api.getFilePath(MORNING);
        // Only the file "copy" can supply MORNING to the new service, and the stored path must
        // come back unchanged.
        system = new SystemStandIn(); // a new process
        service = system.service(AudioCacheService.class);
        broadcasts = new Broadcasts(system.app, "com.dalnobex.baransongs.miido.AudioCache.broadcast.", "LOADED", "ERROR");
        service.selectCache("copy", false);
        system.settle();
        assertEquals(Arrays.asList("LOADED"), broadcasts.names());
        assertTrue(service.isCached(MORNING));
        assertEquals(path, service.getFilePath(MORNING));

        // LOAD_CACHE of a file other than the selected one still answers LOADED with that file's
        // name; a missing file answers ERROR.
        start("LOAD_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "cache")); // not the current file
        assertEquals("cache", broadcasts.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        start("LOAD_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "missing"));
        assertEquals(Arrays.asList("LOADED", "LOADED", "ERROR"), broadcasts.names());
    }

    @Test
    public void mergeAndDeleteJoinsAnotherCacheFile() throws Exception {
        // Two real files, so the merge's delete of the losing file can be checked.
        File ours = new File(system.app.getFilesDir(), "ours.wav");
        File theirs = new File(system.app.getFilesDir(), "theirs.wav");
        assertTrue(ours.createNewFile() && theirs.createNewFile());
        // Our side: a queued URL only we track, MORNING downloaded at ours.wav, and EVENING in
        // ERROR.
        service.setStatus("http://a/only-ours", CacheItem.cache_item_status.QUEUED);
        service.cache.setFilePath(MORNING, ours.getPath());
        service.setDownloaded(MORNING, true);
        service.setStatus(EVENING, CacheItem.cache_item_status.ERROR);
        // Their side, written as "other": MORNING downloaded at theirs.wav, EVENING downloaded,
        // and a URL only they track.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFilePath(MORNING, theirs.getPath());
        other.setDownloaded(MORNING, true);
        other.setFilePath(EVENING, "/downloaded/evening.wav");
        other.setDownloaded(EVENING, true);
        other.setStatus("http://a/only-theirs", CacheItem.cache_item_status.DOWNLOADED);
        AudioCacheSaver.write(system.app, "other", other);

        Intent merge = new Intent(system.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        system.app.startService(merge);
        system.settle();
        assertTrue(broadcasts.names().contains("LOADED"));
        // Merging keeps URLs found on either side.
        assertTrue(service.isTracked("http://a/only-ours") && service.isTracked("http://a/only-theirs"));
        assertEquals("/downloaded/evening.wav", service.getFilePath(EVENING)); // a downloaded item wins
        assertEquals(theirs.getPath(), service.getFilePath(MORNING)); // the loaded file's item stays
        // Our MORNING file, replaced by theirs, is deleted and announced as DELETED.
        assertFalse(ours.exists());
        assertEquals(MORNING, broadcasts.last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        // MERGE_AND_DELETE removes the merged file afterwards and records its name as not found.
        assertFalse(system.app.getFileStreamPath("other").exists());
        assertTrue(AudioCacheService.isNotFound(system.app, "other"));

        List<String> before = broadcasts.names();
        // A second merge of the same name broadcasts nothing.
        system.app.startService(merge);
        system.settle();
        assertEquals(before, broadcasts.names()); // only marked not found
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The download is accepted, but it has not run yet when the selected cache changes.
        assertTrue(api.downloadFile(MORNING));
        service.selectCache("second", false); // the download ends after the switch
        system.settle();
        // The result goes into the file that was selected when the download began, not into the
        // new selection.
        assertFalse(service.isTracked(MORNING));
        assertEquals(MORNING, broadcasts.last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap first = AudioCacheLoader.read(system.app, "cache");
        assertTrue(first.isCached(MORNING));
        assertTrue(new File(first.getFilePath(MORNING)).isFile());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
