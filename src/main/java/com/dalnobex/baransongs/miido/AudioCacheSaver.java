/*
 * Saves a registered cache map to its file as a foreground service, one request at a time on a
 * worker thread. The map is looked up by FILENAME in AudioCacheService; an unregistered name or a
 * write failure gives ERROR. The format is the one that AudioCacheMap.write produces and
 * AudioCacheLoader reads back. Notification and write are shared with AudioCacheUpdater.
 */
package com.dalnobex.baransongs.miido;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file, in the foreground, and broadcasts
 * SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The saver and the updater use the same id, so they show a single notification.
     */
    static final int NOTIFICATION_ID = 2;
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The notification that the saver and the updater show while they write, on the cache
     * service's channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.app_name))
                .build();
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's contents, so each save holds the whole map and nothing
        // from an earlier save remains.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Moves to the foreground before writing, so the service keeps running while the file is
        // written.
        startForeground(NOTIFICATION_ID, notification(this));
        String filename = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // Destroyed before the write began, so nothing is written.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileDownloader.broadcast(this, "com.dalnobex.baransongs.miido.AudioCacheSaver.broadcast." + result, intent);
    }
}
