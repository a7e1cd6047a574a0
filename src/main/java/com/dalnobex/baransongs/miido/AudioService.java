/*
 * Runs one MediaPlayer at a time as a foreground service. Every start releases the current player,
 * shows the ongoing notification with the track's title and the last playlist's title, then
 * prepares the new URI asynchronously and plays it once prepared. If the data source cannot be
 * set, the service stops itself. The playlist manager reports loaded and expanded playlists
 * through the static hooks, which keep the latest for the notification text.
 */
package com.dalnobex.baransongs.miido;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the URI that it is started with, in the foreground. A new start replaces the track;
 * stopping the service stops and releases the player.
 */
public class AudioService extends Service {
    static final String EXTRA_TITLE = "com.dalnobex.baransongs.miido.extra.TITLE";
    private static final String NOTIFICATION_CHANNEL_ID = "audio";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The playlist that the playlist manager last loaded or expanded; its title names the player's
     * notification.
     */
    private static volatile Playlist playlist;

    /**
     * Null between release and the next start; release checks it, so stopping without a track does
     * no harm.
     */
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist from Android O on; older versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The previous track is released before the new player is made, so a new start replaces it
        // instead of playing both.
        release();
        // Read once into a local, so the title cannot change while the notification is built.
        Playlist current = playlist;
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(current != null ? current.title : "")
                .setOngoing(true)
                .build());

        player = new MediaPlayer();
        // prepareAsync returns at once; playback begins when this listener runs, so a slow stream
        // does not block the main thread.
        player.setOnPreparedListener(MediaPlayer::start);
        try {
            player.setDataSource(intent.getDataString());
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // The service stops if the data source cannot be set, and onDestroy then releases the
            // player.
            stopSelf();
        }
        // Not restarted after the system kills it, since the intent that named the track would be
        // gone.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
