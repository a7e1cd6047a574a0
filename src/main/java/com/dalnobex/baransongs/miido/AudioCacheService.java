/*
 * Keeps an in-memory map of audio downloads keyed by URL, starts the FileDownloader,
 * AudioCacheSaver and AudioCacheLoader services, and reports every outcome as an app-local
 * broadcast. Commands arrive through onStartCommand or the bound AudioCacheApi methods. Four
 * receivers registered in onCreate take the helper services' result broadcasts and update the
 * current map, the pendingUrls set and the activeDownloads counter. When the counter drops to
 * zero, unsaved changes are written and the foreground state ends. Saver and loader requests carry
 * only a file name, so maps are handed over through the static cacheMaps registry keyed by that
 * name; lastChangeTime against lastSaveTime decides whether a save is needed.
 */
package com.dalnobex.baransongs.miido;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a new ServiceBinder wrapping this instance from onBind; started clients send
 * action intents handled in onStartCommand. Both paths change the same cache field, so they see
 * one shared state.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * URLs whose downloads this service counts in activeDownloads. It is null rather than empty
     * when nothing is pending: every removal site sets it back to null once the set empties, so
     * readers such as isPending check for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Built once by getNotificationBuilder and reused, so the foreground notification and the
     * later progress updates come from the same builder with the same title and flags.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The name under which cache is registered in cacheMaps. Download broadcasts compare their
     * AUDIO_CACHE_FILENAME extra with it to decide ownership; while nothing is selected it is "",
     * and startDownload sends that same value, so downloads started before any selection still
     * match.
     */
    String currentFilename = ""; // The current selected cache file name
    /**
     * Name last handed to the loader. Loader CANCELLED, FILE_NOT_FOUND and ERROR results count
     * only when they carry this name, and loadFile refuses a second request for the same name
     * until it is cleared.
     */
    private String loadingFilename; // The cache file name being loaded into memory
    /**
     * Set by startSaver when a save starts and cleared by any terminal saver broadcast for that
     * name. While it is set, startSaver skips another save of the same file.
     */
    private String savingFilename; // The cache file name being saved to storage
    /**
     * A name read by the saver receiver: once the running save ends with SAVED, CANCELLED or
     * ERROR, a non-empty value is passed to loadFile and then reset to "".
     */
    private String queuedFilename = ""; // The cache file name waiting to be loaded into memory
    /**
     * Static, so every instance and the static getCacheMap and putCacheMap share one registry.
     * putCacheMap creates it lazily as a ConcurrentHashMap; until the first put, getCacheMap
     * returns null for every name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Assigned in onCreate. Every receiver is registered on it and every result is sent through
     * it, so all traffic stays inside this app's process.
     */
    LocalBroadcastManager broadcastManager;

    // Unsaved changes recording data
    private long lastChangeTime; // Last time an item changed status
    /**
     * Taken from the TIMESTAMP of a SAVED broadcast. Example: a change at 1000 and a save started
     * at 1200 give 1200 > 1000, so nothing is unsaved; a change at 1300 during that save leaves
     * 1300 > 1200, so it is still unsaved.
     */
    private long lastSaveTime; // Last time unsaved changes were saved to file

    /**
     * Used both to create the channel on Android O and later and as the builder's channel, so the
     * two must stay equal.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Reads the flag markNotFound writes, from the private preferences file "AudioCacheService"
     * under "notfound_" plus the path. An empty path returns false without reading preferences.
     * The path must be non-null, because its length is read first.
     */
    static boolean isNotFound(Context context, String path) {
        boolean result = false;
        if (path.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + path, false);
            }
        }

        return result;
    }

    /**
     * Obtained in onCreate. The PROGRESS handler uses it to replace the foreground notification.
     */
    private NotificationManager notificationManager;
    /**
     * Raised once per download actually started in startDownload and lowered by terminal download
     * or updater broadcasts for owned or pending URLs. Every decrement clamps at zero; reaching
     * zero triggers saveIfUnsaved and stopForeground.
     */
    private int activeDownloads; // Number of downloads in progress

    /**
     * Attached to every map this service adopts. It turns a deletion result into a DELETED
     * broadcast, or into an error broadcast whose message is the localized text formatted with the
     * file name.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String filename, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, filename);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * The map for currentFilename. selectCache and the merge path in the loader receiver replace
     * it, and onDestroy sets it to null, which is why the public accessors check for null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener); // The cache elements

    /**
     * Writes the flag read by isNotFound. A null or empty path is ignored. apply() writes in the
     * background, so the method returns before the file is updated.
     */
    private static void markNotFound(Context context, String path) {
        if (path != null && path.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + path, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which the DOWNLOADED handler starts for downloads
     * that belong to another cache file. Each terminal result releases the key from pendingUrls
     * and the counter only if the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            String toPath;
            if ("com.dalnobex.baransongs.miido.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    toPath = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.PATH");
                    // The autoplay PendingIntent fires whether or not the key is pending. A
                    // cancelled intent is ignored, so bookkeeping still runs.
                    if (intent.getBooleanExtra("com.dalnobex.baransongs.miido.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalnobex.baransongs.miido.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // A key is still pending here when the DOWNLOADED handler skipped it: it was
                    // not ours and the current map did not track it, so pendingUrls was left
                    // untouched and the counter drops only now.
                    if (AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        AudioCacheService.this.activeDownloads--;
                        // Clamping to zero absorbs extra terminal broadcasts. At zero the current
                        // map is saved if changed, and stopForeground(true) also removes the
                        // download notification.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfUnsaved();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                    }
                    return;
                }

                return;
            }

            // Same release of the key and the counter as SAVED, but nothing is broadcast to
            // clients.
            if ("com.dalnobex.baransongs.miido.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri)) {
                    if (AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(fromUri);
                        if (AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfUnsaved();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                return;
            }

            // Like CANCELLED: only pending keys are released, and no error is broadcast.
            if ("com.dalnobex.baransongs.miido.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isPending(fromUri)) {
                    if (AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(fromUri);
                        if (AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfUnsaved();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain LOADED is applied only to the current file. A LOADED with
     * MERGE_AND_DELETE instead adopts the loaded map as the current one, registers it under
     * currentFilename and removes the loaded file from disk, from the registry and from later
     * loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.dalnobex.baransongs.miido.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean shouldSwitchCurrentFile = true;
                    // In merge mode the normal switch below is turned off. If no merge happens,
                    // for example because no map is registered under the name, the result is
                    // dropped without a broadcast.
                    if (intent.getBooleanExtra("com.dalnobex.baransongs.miido.extra.MERGE_AND_DELETE", false)) {
                        shouldSwitchCurrentFile = false;
                        boolean merged = false;

                        // The loaded file must differ from the current one, because the steps
                        // below delete the loaded file.
                        if (!filename.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = AudioCacheService.this.deleteListener;
                                map.statusListener = AudioCacheService.this.statusCallback;

                                // merge is called on the loaded map with the current map as
                                // argument. After that the loaded map becomes the current cache
                                // and answers for currentFilename.
                                if (map != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    map.merge(AudioCacheService.this.cache);
                                }

                                AudioCacheService.this.cache = map;
                                AudioCacheService.putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);

                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The result of deleting the merged file is ignored
                                    FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean value) {
                                        }
                                    };
                                    // The delete runs asynchronously and its result is ignored.
                                    // The registry entry is still removed whether or not the file
                                    // disappears.
                                    new FileDeleter(callback).execute(path);
                                }

                                // After this, isNotFound(filename) returns true and
                                // getCacheMap(filename) returns null.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                AudioCacheService.putCacheMap(filename, null);
                                merged = true;
                            }
                        }

                        if (merged) {
                            // Marks a change, so the next saveIfUnsaved writes the combined map
                            // under currentFilename.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            return;
                        }
                    }

                    // A normal LOADED for any name other than currentFilename is ignored, and
                    // loadingFilename stays set. selectCache with mustSaveCurrent true adopts the
                    // registered map and merges the in-memory map into it.
                    if (shouldSwitchCurrentFile && filename.equals(AudioCacheService.this.currentFilename)) {
                        AudioCacheService.this.selectCache(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedFilename)) {
                            AudioCacheService.this.queuedFilename = "";
                        }

                        // loadingFilename is cleared last, so a new loadFile for the same name is
                        // refused until this load has been applied.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }

                return;
            }


            // Only the load in progress is acknowledged. A late CANCELLED for an older name
            // changes nothing.
            if ("com.dalnobex.baransongs.miido.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
                return;
            }

            // In merge mode a missing file is only flagged through markNotFound, with no broadcast
            // and loadingFilename untouched. Otherwise clients get a generic error only when the
            // name is the load in progress.
            if ("com.dalnobex.baransongs.miido.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.FILENAME");
                if (intent.getBooleanExtra("com.dalnobex.baransongs.miido.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                } else {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }

                    return;
                }
            }

            // Errors from merge requests are silent. Others surface only for the load in progress.
            if ("com.dalnobex.baransongs.miido.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.FILENAME");

                if (!intent.getBooleanExtra("com.dalnobex.baransongs.miido.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver results. Each terminal result for the save in progress clears savingFilename
     * and then starts any queued load, so a queued load begins only after the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.dalnobex.baransongs.miido.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.FILENAME");
                // Only the save started by startSaver is acknowledged. lastSaveTime is the start of
                // the save, carried in TIMESTAMP, so a change made while it ran stays unsaved.
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.lastSaveTime = intent.getLongExtra("com.dalnobex.baransongs.miido.extra.TIMESTAMP", System.currentTimeMillis());
                    AudioCacheService.this.broadcastSaved(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }

                return;
            }

            // Unlike SAVED, lastSaveTime is not advanced, so the changes stay unsaved and the next
            // saveIfUnsaved starts the save again.
            if ("com.dalnobex.baransongs.miido.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }

                return;
            }

            // Same as CANCELLED but reported as a generic error. The changes stay unsaved.
            if ("com.dalnobex.baransongs.miido.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A download belongs to this service when its
     * AUDIO_CACHE_FILENAME equals currentFilename; otherwise it is still handled when the current
     * map tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            String downloadedPath;
            String theirFile = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.AUDIO_CACHE_FILENAME");
            // Computed before the action is examined, so every branch uses the same ownership
            // test.
            boolean isOurDownload = theirFile != null && theirFile.equals(AudioCacheService.this.currentFilename);

            if ("com.dalnobex.baransongs.miido.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isOurDownload || AudioCacheService.this.cache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.TO_PATH");
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.cache_item_status.DOWNLOADING);

                        // pendingUrls is a set, so this adds nothing when startDownload already
                        // added the URL.
                        AudioCacheService.this.addPendingUrl(fromUri);
                        AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.dalnobex.baransongs.miido.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isOurDownload || AudioCacheService.this.cache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.TO_PATH");
                        // Marks the item downloaded before setting the status. The status change
                        // goes through statusCallback, which records an unsaved change.
                        AudioCacheService.this.cache.setDownloaded(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.cache_item_status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.dalnobex.baransongs.miido.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalnobex.baransongs.miido.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Evaluated before the URL is removed from pendingUrls. Computed after the
                        // removal, isPending would be false and the counter would never drop for a
                        // pending download that is not ours.
                        boolean decActiveDownloads = isOurDownload || AudioCacheService.this.isPending(fromUri);

                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (decActiveDownloads) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfUnsaved();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is forwarded to AudioCacheUpdater with all
                    // original extras plus KEY and PATH, so that file records it. This runs
                    // whether or not the current map tracks the URI. It needs a non-empty URI,
                    // file name and path.
                    if (!isOurDownload) {
                        // Downloads for another cache file are recorded in that file
                        downloadedPath = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.TO_PATH");
                        if (fromUri != null && !fromUri.isEmpty() && theirFile != null && !theirFile.isEmpty() && downloadedPath != null && !downloadedPath.isEmpty()) {
                            Intent i = new Intent("com.dalnobex.baransongs.miido.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                i.putExtras(intent.getExtras());
                            }

                            i.putExtra("com.dalnobex.baransongs.miido.extra.AUDIO_CACHE_FILENAME", theirFile);
                            i.putExtra("com.dalnobex.baransongs.miido.extra.KEY", fromUri);
                            i.putExtra("com.dalnobex.baransongs.miido.extra.PATH", downloadedPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
                return;
            }


            if ("com.dalnobex.baransongs.miido.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isOurDownload || AudioCacheService.this.cache.isTracked(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.dalnobex.baransongs.miido.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.dalnobex.baransongs.miido.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.TO_PATH");
                        // Shows the text after the last '/' or, failing that, the last '\' of
                        // TO_PATH. For example "/x/audio_cache/abc.mp3" gives "abc.mp3", and a
                        // path with neither separator is shown whole.
                        String filename = "";
                        if (toPath != null) {
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }

                            if (slash >= 0) {
                                filename = toPath.substring(slash + 1);
                            } else {
                                filename = toPath;
                            }
                        }

                        Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Posting under the same id used by startForeground replaces the
                        // foreground notification, so progress appears there without a second
                        // notification.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.dalnobex.baransongs.miido.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isOurDownload || AudioCacheService.this.cache.isTracked(fromUri)) {
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.cache_item_status.CANCELLED);
                    }

                    // The status is set for any tracked URI. Downloads that are ours or pending
                    // lower the counter, tracked or not.
                    if (isOurDownload || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfUnsaved();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                return;
            }


            // An item's error status is set only for owned or tracked URIs. A non-empty
            // ERROR_MESSAGE is passed on as is; otherwise the generic error broadcast is sent.
            if ("com.dalnobex.baransongs.miido.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isOurDownload || AudioCacheService.this.cache.isTracked(fromUri)) {
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.cache_item_status.ERROR);
                        String errorMessage = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dalnobex.baransongs.miido.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.dalnobex.baransongs.miido.extra.ERROR_MESSAGE", errorMessage);
                            AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                    }

                    if (isOurDownload || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(fromUri);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfUnsaved();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * These four fields are non-null exactly while their receiver is registered. onCreate
     * registers one only when its field is null, and onDestroy unregisters it and clears the
     * field.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when a client binds again after all clients
        // have unbound.
        return true;
    }

    /**
     * Sets up shared state before any command or broadcast can arrive: the broadcast manager,
     * static fields of ConnectivityChecker and AudioCacheMap, the notification channel and the
     * four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.context = getApplicationContext();
        AudioCacheMap.directory = getDir("audio_cache", MODE_PRIVATE).getPath();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The channel is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map. It is replaced only if it is null or the
        // EMPTY map, and the status callback is attached here because the initializer does not
        // attach it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }

        cache.statusListener = statusCallback;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalnobex.baransongs.miido.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalnobex.baransongs.miido.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalnobex.baransongs.miido.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalnobex.baransongs.miido.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalnobex.baransongs.miido.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalnobex.baransongs.miido.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalnobex.baransongs.miido.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalnobex.baransongs.miido.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any saving or loading name, so no stale name can block a first save or
                // load.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalnobex.baransongs.miido.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalnobex.baransongs.miido.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalnobex.baransongs.miido.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalnobex.baransongs.miido.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalnobex.baransongs.miido.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalnobex.baransongs.miido.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalnobex.baransongs.miido.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Writes the current map under currentFilename only when a change is newer than the last
     * SAVED. startSaver ignores an empty currentFilename.
     */
    private void saveIfUnsaved() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Receivers are removed first, so no broadcast changes state during teardown. Clearing
     * savingFilename beforehand means a save still running for the same name does not block the
     * final save.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the map in cacheMaps under its name, so the map stays reachable
        // there after the field is set to null below.
        saveIfUnsaved();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both the intent and its action are used without a null check. START_NOT_STICKY means the
        // system does not restart the service with a null intent after killing it.
        String action = intent.getAction();

        // START and SET_ITEM only start or keep the service running; they change no state.
        if (action.equals("com.dalnobex.baransongs.miido.AudioCache.action.START")) {

        } else if (action.equals("com.dalnobex.baransongs.miido.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra the current file is saved. With ONLY_IF_CHANGED, the save
            // also needs hasUnsavedChanges.
            String filename = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            boolean canSave = true;
            if (intent.getBooleanExtra("com.dalnobex.baransongs.miido.extra.ONLY_IF_CHANGED", false)) {
                canSave = hasUnsavedChanges();
            }

            if (canSave) {
                saveFile(filename);
            }
        } else if (action.equals("com.dalnobex.baransongs.miido.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // Another file is selected first, so that its LOADED is applied.
            if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                // With no map registered under the name, selectCache creates an empty one and
                // calls loadFile itself, so the loadFile below is refused as a repeat. A map
                // already registered is adopted without merging.
                selectCache(filename, false);
            }
            loadFile(filename);
        } else if (action.equals("com.dalnobex.baransongs.miido.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.dalnobex.baransongs.miido.AudioCache.action.DOWNLOAD")) {
            // AUTOPLAY and AUTOPLAY_INTENT are passed through, so the downloader can fire the
            // intent when the file is ready.
            String url = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalnobex.baransongs.miido.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dalnobex.baransongs.miido.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalnobex.baransongs.miido.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dalnobex.baransongs.miido.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.dalnobex.baransongs.miido.extra.FROM_URI");
            deleteCachedFile(url);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean downloadFile(String url) {
        // The AudioCacheApi entry point: no overwrite, no autoplay, no intent.
        return startDownload(url, false, false, null);
    }

    /**
     * Lazily builds an ongoing, low-key notification. setOnlyAlertOnce makes repeated progress
     * updates replace it without alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Creates the set lazily as an ArraySet, matching the null-when-empty rule of pendingUrls.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(url);
    }

    /**
     * The generic error: same action as broadcastErrorMessage, but without a message extra and
     * with an empty FILE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dalnobex.baransongs.miido.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnobex.baransongs.miido.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dalnobex.baransongs.miido.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnobex.baransongs.miido.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dalnobex.baransongs.miido.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalnobex.baransongs.miido.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnobex.baransongs.miido.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalnobex.baransongs.miido.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnobex.baransongs.miido.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalnobex.baransongs.miido.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnobex.baransongs.miido.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalnobex.baransongs.miido.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnobex.baransongs.miido.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalnobex.baransongs.miido.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalnobex.baransongs.miido.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnobex.baransongs.miido.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalnobex.baransongs.miido.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * From deleteListener the arguments are the item key and its file name; from deleteCachedFile
     * they are the URL and its path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalnobex.baransongs.miido.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnobex.baransongs.miido.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalnobex.baransongs.miido.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receives status changes from every map this service adopts. Each one marks an unsaved
     * change, broadcasts STATUS_CHANGE with the status name and the item, and forwards to
     * statusListener when one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.cache_item_status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.dalnobex.baransongs.miido.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dalnobex.baransongs.miido.extra.STATUS", status.name());
            intent.putExtra("com.dalnobex.baransongs.miido.extra.FILE", filename);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Returns true when the URL is already pending (nothing new starts), when it is cached and its
     * file exists (ALREADY_IN_CACHE is broadcast), or when a download starts. It returns false for
     * a missing cache, a null or empty URL, or no connectivity.
     */
    public final boolean startDownload(final String url, final boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent) {
        if (!isPending(url)) {
            if (AudioCacheService.this.cache != null && url != null && url.length() > 0) {
                // overwrite only bypasses this cache check. A cached entry whose file is gone
                // falls through and is downloaded again.
                if (!overwrite && AudioCacheService.this.cache.isCached(url)) {
                    final String path = AudioCacheService.this.cache.getFilePath(url);
                    if (new File(path).exists()) {
                        AudioCacheService.this.cache.setStatus(url, CacheItem.cache_item_status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.dalnobex.baransongs.miido.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.dalnobex.baransongs.miido.extra.FROM_URI", url);
                        intent.putExtra("com.dalnobex.baransongs.miido.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
                if (ConnectivityChecker.isAvailable()) {
                    Notification notification = AudioCacheService.this
                            .getNotificationBuilder()
                            .setContentText("")
                            .build();

                    // The counter is raised and the foreground notification shown only for a
                    // download that starts. Terminal download broadcasts lower it again and stop the
                    // foreground state when it reaches zero.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);

                    AudioCacheService.this.cache.setStatus(url, CacheItem.cache_item_status.QUEUED);
                    // The directory is created before the path is assigned, so the downloader can
                    // write to it.
                    new File(AudioCacheService.this.cache.getDirectory()).mkdirs();

                    // The new path is stored in the map first, then read back for TO_PATH, so the
                    // map and the downloader agree on where the file goes.
                    final String path = AudioCacheService.this.cache.makeFilePath(url);
                    AudioCacheService.this.cache.setFilePath(url, path);

                    final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.dalnobex.baransongs.miido.extra.FROM_URI", url);
                    intent.putExtra("com.dalnobex.baransongs.miido.extra.TO_PATH", AudioCacheService.this.cache.getFilePath(url));
                    intent.putExtra("com.dalnobex.baransongs.miido.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.dalnobex.baransongs.miido.extra.AUTOPLAY", autoplay);
                    // The current file name goes with the request, so FileDownloaderReceiver can
                    // tell its own downloads from those of another cache file.
                    intent.putExtra("com.dalnobex.baransongs.miido.extra.AUDIO_CACHE_FILENAME", AudioCacheService.this.currentFilename);
                    intent.putExtra("com.dalnobex.baransongs.miido.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pendingIntent != null) {
                        intent.putExtra("com.dalnobex.baransongs.miido.extra.AUTOPLAY_INTENT", pendingIntent);
                    }

                    intent.putExtra("com.dalnobex.baransongs.miido.extra.OVERWRITE", false);
                    ArrayList<String> list = new ArrayList<>();
                    list.add("text/html");
                    intent.putStringArrayListExtra("com.dalnobex.baransongs.miido.extra.UNACCEPTABLE_MIME_TYPES", list);
                    AudioCacheService.this.startService(intent);

                    // Added only after the downloader is started. Until then isPending is false
                    // for this URL.
                    AudioCacheService.this.addPendingUrl(url);
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // Skipped when a save of the same file is already running. The intent carries the name,
        // not the map, so the map is first registered in cacheMaps under that name.
        if (!(filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFilename))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            intent.putExtra("com.dalnobex.baransongs.miido.extra.FILENAME", filename);
            intent.putExtra("com.dalnobex.baransongs.miido.extra.TIMESTAMP", System.currentTimeMillis());
            // Set before the service starts, so a result broadcast for this name always finds it.
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void saveFile(String filename) {
        // Saves the current map under the given name, which may differ from currentFilename.
        startSaver(filename, cache);
    }

    final void loadFile(String filename) {
        // Refused for a null or empty name and for the name already loading. The result arrives at
        // AudioCacheLoaderReceiver.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dalnobex.baransongs.miido.extra.FILENAME", filename);
            loadingFilename = filename;

            startService(intent);

            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * With no map registered under the name, a new empty map is created, registered and filled by
     * a load. With a registered map, that map is adopted with this service's listeners, and when
     * mustSaveCurrent is true the old current map is merged into it first.
     */
    final void selectCache(String filename, boolean mustSaveCurrent) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusCallback;
            putCacheMap(filename, cache);
            loadFile(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusCallback;

            if (mustSaveCurrent) {
                if (cache != null && map != cache) {
                    map.merge(cache);
                }
            }

            cache = map;
        }

        // Set last. A LOADED for this name is applied only once it equals currentFilename.
        currentFilename = filename;
    }

    /**
     * Returns null for a null or empty name, for an unknown name, and before the registry exists.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(filename);
            }
        }

        return map;
    }

    /**
     * A null map removes the entry, and a null or empty name is ignored. The registry is created
     * on first use.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    private boolean hasUnsavedChanges() {
        // Strictly newer. A change and a save with the same timestamp count as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns false when there is no cache, the URL is empty, connectivity is unavailable or the
     * URL is not cached. It returns true otherwise, even before the asynchronous delete finishes.
     */
    public final boolean deleteCachedFile(final String url) {
        if (cache == null || url == null || url.length() <= 0) {
            return false;
        }

        if (!ConnectivityChecker.isAvailable()) {
            return false;
        }

        if (!AudioCacheService.this.cache.isCached(url)) {
            return false;
        }

        final String path = AudioCacheService.this.cache.getFilePath(url);
        if (path == null || path.length() <= 0) {
            return true;
        }

        // A file already gone is marked not downloaded at once and sent no DELETED broadcast.
        if (!new File(path).exists()) {
            cache.setDownloaded(url, false);
            cache.setStatus(url, CacheItem.cache_item_status.READY);
        } else {
            // The callback reads the cache field when the delete finishes, so if the map was
            // replaced in between, the new current map gets the update.
            FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
                @Override
                public final void onResult(boolean success) {
                    if (success) {
                        cache.setDownloaded(url, false);
                        cache.setStatus(url, CacheItem.cache_item_status.READY);
                        AudioCacheService.this.broadcastDeleted(url, path);
                        return;
                    }

                    AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }
            };

            new FileDeleter(callback).execute(path);
            return true;
        }

        return true;
    }

    private StatusListener statusListener;

    /**
     * These delegates act on the current map and do nothing when it is null, for example after
     * onDestroy.
     */
    public final void setStatus(String url, CacheItem.cache_item_status status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    public final void setProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    public final void setDownloaded(String url, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(url, downloaded);
        }
    }

    /**
     * After onDestroy the getters return defaults: the none item, false, or an empty path.
     */
    public final CacheItem getItem(String url) {
        if (cache != null) {
            return cache.getItem(url);
        }
        return CacheItem.cache_item_none();
    }

    public final boolean isTracked(String url) {
        if (cache != null) {
            return cache.isTracked(url);
        }
        return false;
    }

    public final boolean isCached(String url) {
        if (cache != null) {
            return cache.isCached(url);
        }
        return false;
    }

    public final String getFilePath(String url) {
        if (cache != null) {
            return cache.getFilePath(url);
        }
        return "";
    }

    final boolean isPending(String fromUri) {
        // False while pendingUrls is null, so a URL counts as pending only between addPendingUrl
        // and its removal by a terminal broadcast.
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }
}
