/*
 * Runs cache-file reads on the service's worker thread, one request at a time. Each request reads
 * FILENAME into a fresh map and, unless the service was destroyed meanwhile, registers it with
 * AudioCacheService. A missing file and a merge source that is already known to be missing both
 * give FILE_NOT_FOUND; other read failures give ERROR.
 */
package com.dalnobex.baransongs.miido;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name. Broadcasts
 * LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with FILENAME and the request's MERGE_AND_DELETE; a
 * merge source already marked not found is not read.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set from onDestroy on the main thread and read on the worker thread, so it is volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    /**
     * Shared with AudioCacheUpdater; the new map has no delete listener, and a missing file
     * surfaces as FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            map.read(in);
        }
        return map;
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.FILENAME");
        // This stays the result when the request is a merge whose source is already known to be
        // missing, so that file is not opened.
        String result = "FILE_NOT_FOUND";
        if (!intent.getBooleanExtra("com.dalnobex.baransongs.miido.extra.MERGE_AND_DELETE", false)
                || !AudioCacheService.isNotFound(this, filename)) {
            try {
                AudioCacheMap map = read(this, filename);
                // If the service is destroyed while the file is read, the map is dropped
                // unregistered and CANCELLED is reported.
                result = "CANCELLED";
                if (!cancelled) {
                    AudioCacheService.putCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        FileDownloader.broadcast(this, "com.dalnobex.baransongs.miido.AudioCacheLoader.broadcast." + result, intent);
    }
}
