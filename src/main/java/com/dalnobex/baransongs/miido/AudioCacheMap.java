/*
 * Holds the cache's per-URL state (status, downloaded flag, progress, local path) in a concurrent
 * map, so the service and the worker threads that save, load and update it can use it at once.
 * Setters create an item on first use, while getters never add one and return a default item for
 * unknown keys. Status changes reach statusListener, and a file dropped by merge is deleted in the
 * background and reported to deleteListener. write and read use the same order of fields, so a
 * saved file loads back into the same items.
 */
package com.dalnobex.baransongs.miido;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items, keyed by URL. The saver, loader and updater write and read it on their
 * own threads while the service changes it.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String key, String filename, boolean success);
    }

    /**
     * A shared empty map with no listeners.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The folder that downloads go to, in the app's storage; AudioCacheService.onCreate hands it
     * over.
     */
    static String directory;

    DeleteListener deleteListener;
    StatusListener statusListener;
    /**
     * Concurrent, so reads, computeIfAbsent and putIfAbsent stay consistent across the service's
     * and the workers' threads.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * True for any item that has been created, downloaded or not; isCached checks the downloaded
     * flag.
     */
    boolean isTracked(String key) {
        return items.containsKey(key);
    }

    boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    /**
     * Never returns null, so callers can read status or filePath of an untracked URL without a
     * check.
     */
    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.cache_item_none();
    }

    /**
     * computeIfAbsent creates the item in one step, so two threads touching a new key share a
     * single item.
     */
    private CacheItem track(String key) {
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    /**
     * Listeners hear only real changes; setting the same status again is silent.
     */
    void setStatus(String key, CacheItem.cache_item_status status) {
        CacheItem item = track(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    void setDownloaded(String key, boolean downloaded) {
        track(key).downloaded = downloaded;
    }

    void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    String getFilePath(String key) {
        return getItem(key).filePath;
    }

    void setFilePath(String key, String path) {
        track(key).filePath = path;
    }

    /**
     * A file in the cache folder named from the URL's last segment, kept apart from other URLs'
     * files of that name by the URL's hash.
     */
    String makeFilePath(String url) {
        // For a URL ending in "/song.mp3" the file is directory/<hex of url.hashCode()>-song.mp3;
        // a URL that ends in "/" gives an empty name after the dash.
        String name = url.substring(url.lastIndexOf('/') + 1);
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "-" + name).getPath();
    }

    String getDirectory() {
        return directory;
    }

    /**
     * Copies the items that this map lacks. Where both hold a key, a downloaded item wins; when
     * both are downloaded, this map's stays and the other's file, if it differs, is deleted.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            // putIfAbsent returns null when their item was copied in, and nothing more is needed
            // for that key.
            CacheItem ours = items.putIfAbsent(key, theirs);
            if (ours == null || !theirs.downloaded) {
                continue;
            }
            if (!ours.downloaded) {
                items.put(key, theirs);
            } else if (!theirs.filePath.equals(ours.filePath)) {
                final String path = theirs.filePath;
                new FileDeleter(success -> {
                    if (deleteListener != null) {
                        deleteListener.onDeleted(key, path, success);
                    }
                }).execute(path);
            }
        }
    }

    void write(DataOutputStream out) throws IOException {
        // Writes from a snapshot, so the count written first always matches the entries that
        // follow, even if items change during the write.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
            out.writeUTF(item.filePath);
        }
    }

    void read(DataInputStream in) throws IOException {
        // Reads the count, then for each entry the key, status name, downloaded flag, progress and
        // path, in write's order; the entries go into this map through track, so keys already
        // present are overwritten.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = track(in.readUTF());
            item.status = CacheItem.cache_item_status.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            item.filePath = in.readUTF();
        }
    }
}
