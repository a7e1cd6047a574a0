/*
 * Runs the player screen. On creation it registers for playlist and cache broadcasts, asks the
 * playlist manager to load the saved playlist, and starts and binds the audio cache service. A
 * playlist broadcast either starts the first-run expansion, shows an error or refreshes the list;
 * every cache broadcast redraws the rows so their cache status stays current. A tap resolves the
 * item on a background thread, then play() starts AudioService and reads tags under a timeout to
 * fill the now-playing line and dialog. audioCache stays null until the binding connects, so each
 * use checks it first.
 */
package com.dalnobex.baransongs.miido;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

/**
 * The main screen: the playlist's artwork, the now-playing line and the playlist's tracks. A tap
 * plays a track; a long press downloads an audio track into the cache, or deletes it from there.
 */
public class Audio521004 extends Activity {
    /**
     * The playlist is loaded from this file at start and saved back to it after the first-run
     * expansion; CACHE_FILE is the cache selected once the service connects.
     */
    private static final String PLAYLIST_FILE = "playlist";
    private static final String CACHE_FILE = "audio_cache";
    private static final String PLAYLIST_EXTRA = "com.dalnobex.baransongs.miido.PlaylistManager.extra.";
    private static final String EXTRA = "com.dalnobex.baransongs.miido.extra.";
    /**
     * Cache actions are this prefix plus a name such as "ERROR"; cacheReceiver compares against
     * the same form, so both must keep the same prefix.
     */
    private static final String CACHE_BROADCAST = "com.dalnobex.baransongs.miido.AudioCache.broadcast.";
    /**
     * If neither the tag read nor the stream path finishes within 15000 ms, TrackInfoTimeout
     * closes the progress dialog and shows a toast.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 15000;

    /**
     * PlaylistItemListener sets this on the loader's background thread and onPostExecute reads it;
     * loadPlaylistItem resets it first so an earlier load's message is not shown again.
     */
    String playlistItemError;
    /**
     * The now-playing fields are joined by nowPlayingText, which skips null and empty ones, so
     * clearing a field to "" removes it from the line and the dialog.
     */
    String nowPlayingTitle = "";
    String nowPlayingTrack = "";
    String nowPlayingArtist = "";
    String nowPlayingAlbum = "";
    String nowPlayingComment = "";
    String nowPlayingSubtitle = "";
    /**
     * Set to false when play starts and to true only after the track's info has been shown.
     */
    boolean nowPlayingReady;

    /**
     * Bound to the main looper, so the timeout and the stream runnable run on the UI thread, where
     * they can touch views and dialogs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The pending timeout of the latest play; it is cancelled when a new play starts, when info
     * arrives or when the screen is destroyed.
     */
    private Runnable trackInfoTimeout;
    /**
     * getView compares against this by reference to draw the playing row in bold.
     */
    private AudioItem playingItem;
    private AudioCacheApi audioCache;
    private LocalBroadcastManager broadcastManager;
    private ArrayAdapter<AudioItem> tracks;
    private AspectRatioImageView artwork;
    private TextView nowPlaying;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the manager's prefix, so prefix + "broadcast.ERROR" becomes
            // "broadcast.ERROR"; PLAYLIST_LOADED and PLAYLIST_EXPANDED both fall through to
            // showPlaylist.
            String broadcast = intent.getAction().substring(Audio521004_PlaylistManager.getActionPrefix().length());
            if ("broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
                expandBasePlaylist();
            } else if ("broadcast.ERROR".equals(broadcast)) {
                Toast.makeText(Audio521004.this, intent.getStringExtra(PLAYLIST_EXTRA + "STATUS"), Toast.LENGTH_LONG).show();
            } else {
                showPlaylist();
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            // An ERROR broadcast without a message still reaches redrawTracks below but shows no
            // toast.
            if ((CACHE_BROADCAST + "ERROR").equals(intent.getAction()) && message != null && !message.isEmpty()) {
                Toast.makeText(Audio521004.this, message, Toast.LENGTH_LONG).show();
            }
            redrawTracks();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service selects CACHE_FILE before it is published to audioCache, so rows and
            // long presses never query it before that selection; the redraw fills in the status
            // column.
            AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
            service.selectCache(CACHE_FILE, false);
            audioCache = service;
            redrawTracks();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With audioCache null the rows show no cache status, and a long press returns false.
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio521004);
        artwork = findViewById(R.id.artwork);
        nowPlaying = findViewById(R.id.now_playing);

        tracks = new ArrayAdapter<AudioItem>(this, R.layout.audio521004_row) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // Recycled rows are reused and every field is reset, because a reused row still
                // holds the text and typeface of another track.
                if (row == null) {
                    row = getLayoutInflater().inflate(R.layout.audio521004_row, parent, false);
                }
                AudioItem item = getItem(position);
                TextView title = row.findViewById(R.id.title);
                title.setText(item.title);
                title.setTypeface(null, item == playingItem ? Typeface.BOLD : Typeface.NORMAL);
                ((TextView) row.findViewById(R.id.subtitle)).setText(item.subtitle);
                ((TextView) row.findViewById(R.id.cache_status)).setText(audioCache != null && "audio".equals(item.trackType)
                        ? audioCache.getItem(item.file).status.name() : "");
                return row;
            }
        };
        ListView list = findViewById(R.id.tracks);
        list.setAdapter(tracks);
        list.setOnItemClickListener((parent, view, position, id) -> loadPlaylistItem(tracks.getItem(position)));
        // The handler returns downloadOrDelete's result, so for a stream or while unbound the long
        // press is not consumed.
        list.setOnItemLongClickListener((parent, view, position, id) -> downloadOrDelete(tracks.getItem(position)));

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Both receivers are registered before the services start, so a broadcast sent soon after
        // those starts reaches them.
        broadcastManager.registerReceiver(playlistReceiver, filter(Audio521004_PlaylistManager.getActionPrefix() + "broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"));
        broadcastManager.registerReceiver(cacheReceiver, filter(CACHE_BROADCAST,
                "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "ERROR"));

        startService(Audio521004_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        startService(new Intent("com.dalnobex.baransongs.miido.AudioCache.action.START", null, this, AudioCacheService.class));
        // The service is started as well as bound, so unbinding in onDestroy does not by itself
        // end it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving on every stop keeps the cache file current even if the process ends later;
        // ONLY_IF_CHANGED is passed so the service can skip the write when nothing changed.
        startService(new Intent("com.dalnobex.baransongs.miido.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
    }

    @Override
    protected void onDestroy() {
        // Unregisters, unbinds and cancels the pending timeout, so nothing can update views or
        // show a toast after the screen is gone.
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        cancelTrackInfoTimeout();
        super.onDestroy();
    }

    /**
     * Builds one action per name, for example CACHE_BROADCAST + "DELETED"; CATEGORY_DEFAULT is
     * added to the filter as well.
     */
    private static IntentFilter filter(String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * The first run: the base playlist, from strings.xml, becomes current and is expanded from the
     * catalogue, then saved.
     */
    private void expandBasePlaylist() {
        Playlist.Expander base = new Playlist.Expander(getString(R.string.playlist_id), getString(R.string.playlist_name));
        base.title = getString(R.string.playlist_title);
        base.category = getString(R.string.playlist_category);
        base.summary = getString(R.string.playlist_summary);
        base.artwork = getString(R.string.playlist_artwork);
        // The base playlist is made current before the EXPAND request, so the expansion starts
        // from it; the catalogue arrays are passed as resource ids.
        Audio521004_PlaylistManager.setCurrentPlaylist(base.build());

        startService(new Intent(Audio521004_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio521004_PlaylistManager.class)
                .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.catalogue_files)
                .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.catalogue_titles)
                .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.catalogue_descriptions)
                .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.catalogue_track_types)
                .putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist() {
        Playlist playlist = Audio521004_PlaylistManager.getCurrentPlaylist();
        setTitle(playlist.title);
        // The artwork is found by drawable name through getIdentifier, so the name in the playlist
        // must match a drawable in this package.
        artwork.setImageResource(getResources().getIdentifier(playlist.artwork, "drawable", getPackageName()));
        // Clears the adapter and refills it, so a reload or expansion replaces the old rows
        // instead of appending to them.
        tracks.clear();
        tracks.addAll(playlist.tracks);
    }

    /**
     * Toggles the track's state: deletes the file when the cache holds it, else downloads it; the
     * outcome arrives later as a cache broadcast.
     */
    private boolean downloadOrDelete(AudioItem item) {
        if (audioCache == null || !"audio".equals(item.trackType)) {
            return false;
        }
        if (audioCache.isCached(item.file)) {
            audioCache.deleteCachedFile(item.file);
        } else {
            audioCache.downloadFile(item.file);
        }
        return true;
    }

    private void loadPlaylistItem(final AudioItem item) {
        playlistItemError = null;
        // The load runs on a background thread; on success the listener hands play() to the UI
        // thread, and onPostExecute shows any error message that the listener kept.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                PlaylistItemLoader.load(item.file, new PlaylistItemListener(Audio521004.this, item));
                return null;
            }

            @Override
            protected void onPostExecute(Void none) {
                if (playlistItemError != null) {
                    Toast.makeText(Audio521004.this, playlistItemError, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Plays a loaded playlist item; keeps the message of the errors that the screen shows.
     */
    static final class PlaylistItemListener implements PlaylistItemLoader.Listener {
        final Audio521004 audio;
        final AudioItem item;

        PlaylistItemListener(Audio521004 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onPlaylistItem(PlaylistItem playlistItem) {
            // The loader calls back from doInBackground, so play is moved to the UI thread, where
            // it starts services and shows dialogs.
            audio.runOnUiThread(() -> audio.play(item, playlistItem));
        }

        @Override
        public final void onPlaylistError(String message, int errorType) {
            // only error types -3 and -1 keep their message
            switch (errorType) {
                case -3:
                case -1: {
                    audio.playlistItemError = message;
                    break;
                }
            }
        }
    }

    /**
     * Shows an audio track's tags in the now-playing line and dialog.
     */
    static final class TrackInfoCallback implements ResultCallback {
        final Audio521004 audio;
        final AudioItem item;

        TrackInfoCallback(final Audio521004 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo trackInfo) {
            // Closes progress dialog 3 and cancels the timeout first, so a timeout cannot toast
            // after the info has arrived.
            audio.removeDialog(3);
            audio.cancelTrackInfoTimeout();
            audio.nowPlayingTitle = item.title;

            if (trackInfo != null) {
                audio.nowPlayingTrack = trackInfo.track;
                audio.nowPlayingArtist = trackInfo.artist;
                audio.nowPlayingAlbum = trackInfo.album;
            } else {
                audio.nowPlayingTrack = "";
                audio.nowPlayingArtist = "";
                audio.nowPlayingAlbum = "";
            }

            audio.nowPlayingComment = "";
            audio.nowPlayingSubtitle = item.subtitle;
            audio.showNowPlaying();
            audio.nowPlayingReady = true;
            audio.redrawTracks();

            // Dialog 2 is the now-playing dialog; onPrepareDialog sets its message from the fields
            // assigned above.
            audio.showDialog(2);
        }
    }

    /**
     * Shows a stream, which has no tags, in the now-playing line and dialog.
     */
    static final class StreamTrackInfo implements Runnable {
        final Audio521004 audio;
        final AudioItem item;

        StreamTrackInfo(final Audio521004 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Unlike TrackInfoCallback it redraws before setting the fields, which is enough
            // because the rows read only playingItem, set in play.
            audio.removeDialog(3);
            audio.cancelTrackInfoTimeout();
            audio.redrawTracks();

            audio.nowPlayingTitle = item.title;
            audio.nowPlayingTrack = "";
            audio.nowPlayingArtist = "";
            audio.nowPlayingAlbum = "";
            audio.nowPlayingComment = "";
            audio.nowPlayingSubtitle = item.subtitle;

            audio.showNowPlaying();
            audio.nowPlayingReady = true;

            audio.showDialog(2);
        }
    }

    /**
     * Ends a track-info read that takes too long or fails.
     */
    static final class TrackInfoTimeout implements Runnable {
        final Audio521004 audio;

        TrackInfoTimeout(final Audio521004 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // The now-playing fields are left unchanged and nowPlayingReady stays false.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays the cached file when the cache holds the track, else the playlist item's URL, and gets
     * the track's info for the now-playing dialog: none for a stream, the file's tags otherwise.
     */
    private void play(AudioItem item, PlaylistItem playlistItem) {
        // readTrackInfo chooses its data source by whether this string starts with "/", so a
        // cached path and a URL are read differently.
        final String uri = audioCache != null && audioCache.isCached(item.file) ? audioCache.getFilePath(item.file) : playlistItem.url;
        startService(new Intent(this, AudioService.class).setData(Uri.parse(uri)).putExtra(AudioService.EXTRA_TITLE, item.title));
        playingItem = item;
        nowPlayingReady = false;
        // Drops any earlier now-playing dialog and shows the progress dialog until info, failure
        // or the timeout ends it.
        removeDialog(2);
        showDialog(3);

        // The previous play's timeout is cancelled before a new one is posted, so only the latest
        // play can time out.
        cancelTrackInfoTimeout();
        final Runnable timeout = new TrackInfoTimeout(this);
        trackInfoTimeout = timeout;
        handler.postDelayed(timeout, TRACK_INFO_TIMEOUT_MILLIS);
        if ("stream".equals(item.trackType)) {
            // Streams skip the tag read; posting runs the update after play returns, on the same
            // main-thread handler as the timeout.
            handler.post(new StreamTrackInfo(this, item));
            return;
        }

        final ResultCallback callback = new TrackInfoCallback(this, item);
        new AsyncTask<Void, Void, TrackInfo>() {
            private boolean failed;

            @Override
            protected TrackInfo doInBackground(Void... none) {
                try {
                    return readTrackInfo(uri);
                } catch (IOException | RuntimeException e) {
                    failed = true;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(TrackInfo trackInfo) {
                if (failed) {
                    handler.removeCallbacks(timeout);
                    timeout.run();
                } else {
                    // A successful read, even one that returns null for an untagged file, goes to
                    // TrackInfoCallback, which also cancels the timeout.
                    callback.onResult(trackInfo);
                }
            }
        }.execute();
    }

    /**
     * The file's title, artist and album tags; null when it has none.
     */
    private static TrackInfo readTrackInfo(String uri) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A local path is opened directly; anything else is opened as a URL with an empty
            // header map.
            if (uri.startsWith("/")) {
                retriever.setDataSource(uri);
            } else {
                retriever.setDataSource(uri, new HashMap<>());
            }
            String track = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            // Null only when all three tags are missing; a file with only an artist gives
            // TrackInfo(null, artist, null), and the null fields are then skipped in the
            // now-playing text.
            return track == null && artist == null && album == null ? null : new TrackInfo(track, artist, album);
        } finally {
            // Released in finally, so the retriever is freed even when setDataSource throws.
            retriever.release();
        }
    }

    private void cancelTrackInfoTimeout() {
        handler.removeCallbacks(trackInfoTimeout);
    }

    private void showNowPlaying() {
        nowPlaying.setText(nowPlayingText(" - "));
    }

    private void redrawTracks() {
        tracks.notifyDataSetChanged();
    }

    /**
     * Joins the non-empty fields with the separator: title "A", track "", artist "B", album null
     * and subtitle "C" give "A - B - C".
     */
    private String nowPlayingText(String separator) {
        StringBuilder text = new StringBuilder();
        for (String field : new String[]{nowPlayingTitle, nowPlayingTrack, nowPlayingArtist, nowPlayingAlbum, nowPlayingSubtitle}) {
            if (field != null && !field.isEmpty()) {
                text.append(text.length() > 0 ? separator : "").append(field);
            }
        }
        return text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the now-playing dialog, whose Stop button stops AudioService; id 3 is the
        // indeterminate progress dialog shown while the info is read.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setMessage(nowPlayingText("\n"))
                    .setPositiveButton(R.string.stop, (dialog, which) -> stopService(new Intent(this, AudioService.class)))
                    .create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // A managed dialog is created only once until it is removed, so the message is set again
        // on every show to reflect the current track.
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(nowPlayingText("\n"));
        }
    }
}
