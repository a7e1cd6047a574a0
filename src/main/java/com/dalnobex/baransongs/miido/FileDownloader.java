/*
 * Fetches one URL per queued intent into a file and reports each step by local broadcast, copying
 * the request's extras into every broadcast so receivers can tell requests apart. onHandleIntent
 * checks the HTTP status and the content type before streaming, posts progress after each buffer,
 * and stops early once onDestroy sets the cancelled flag. broadcast is static so other services
 * can answer in the same shape.
 */
package com.dalnobex.baransongs.miido;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH. Each broadcast carries the request's extras: DOWNLOADING, then
 * PROGRESS as bytes arrive, then DOWNLOADED, ERROR (with ERROR_MESSAGE) or, when the service is
 * destroyed on the way, CANCELLED.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.dalnobex.baransongs.miido.extra.";
    private static final String BROADCAST = "com.dalnobex.baransongs.miido.FileDownloader.broadcast.";
    /**
     * Set on the main thread in onDestroy and read by the worker thread between reads, hence
     * volatile.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // DOWNLOADING goes out before the connection opens, so a request that fails to connect
        // still sends it before ERROR.
        broadcast(this, BROADCAST + "DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 ends the request with a message built from code and
            // reason, such as "404 Not Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, connection.getResponseCode() + " " + connection.getResponseMessage());
                return;
            }
            // Parameters are cut off, so "text/html; charset=UTF-8" is compared as "text/html"; a
            // missing type becomes the text "null".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcastError(intent, "Unacceptable content type " + type);
                return;
            }

            // This is -1 when the server sends no length, and TOTAL_BYTES then carries that -1.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
                byte[] buffer = new byte[8192];
                // The flag is checked before each read; read returns -1 at the end of the stream,
                // which ends the loop.
                for (int count; !cancelled && (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // The copy keeps the request's extras and leaves the request itself unchanged
                    // for later broadcasts.
                    broadcast(this, BROADCAST + "PROGRESS", new Intent(intent)
                            .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                }
            }
            if (cancelled) {
                // A cancelled download leaves no partial file behind.
                new File(toPath).delete();
                broadcast(this, BROADCAST + "CANCELLED", intent);
            } else {
                broadcast(this, BROADCAST + "DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // Connection, reading and writing failures all end here, with the exception's toString
            // as the message.
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String message) {
        broadcast(this, BROADCAST + "ERROR", new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    /**
     * A local broadcast, category DEFAULT, with the request's extras: how the cache's worker
     * services answer.
     */
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
