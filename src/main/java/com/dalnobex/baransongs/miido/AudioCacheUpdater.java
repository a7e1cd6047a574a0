/*
 * Records a finished download into a cache file other than the current one, as a foreground
 * service on a worker thread. It uses the registered map for that file if there is one, else reads
 * the file, else starts from an empty map, then marks the key downloaded at the given path and
 * writes the whole map back.
 */
package com.dalnobex.baransongs.miido;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a cache file that is not the current one: in the map of
 * AUDIO_CACHE_FILENAME (the registered one, else the one in its file, else a new one) KEY becomes
 * downloaded at PATH, and that file is written. Broadcasts SAVED, ERROR or CANCELLED with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.dalnobex.baransongs.miido.extra.";
    /**
     * Set by onDestroy; a request that starts after it is set writes nothing and reports
     * CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if ("com.dalnobex.baransongs.miido.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(EXTRA + "KEY");
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        // A read error other than a missing file reaches the outer catch and is
                        // reported as ERROR.
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // Only downloaded and path change; an item new to the map keeps the default status
                // and progress.
                map.setDownloaded(key, true);
                map.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
                // Writes through the saver's helper, in the same format that AudioCacheLoader
                // reads.
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }

        FileDownloader.broadcast(this, "com.dalnobex.baransongs.miido.AudioCacheUpdater.broadcast." + result, intent);
    }
}
