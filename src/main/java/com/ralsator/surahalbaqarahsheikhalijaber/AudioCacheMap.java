/*
 * Stores one CacheItem per remote URI in a concurrent map and derives local file names and paths
 * for downloads under the app's audio_cache directory. Setters create missing entries through
 * obtain, while getters never do and fall back to CacheItem.empty(). A download runs setTempPath,
 * which fixes the name, then setStatus updates, then setLocked once the file is complete; hasFile
 * needs both the name and the lock. The loader and updater fill maps through put and mergeFrom,
 * and the saver reads them through items().
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheMap: the cache entries of one cache file, by key (the remote URI of an item)
 */
public class AudioCacheMap {
    // a map without entries, shared as a placeholder
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // name of the directory in app storage that holds the downloaded files
    private static final String CACHE_DIRECTORY = "audio_cache";

    /**
     * listener reporting the results of cached file deletions
     */
    public interface DeleteListener {
        void onDeleted(String path, String filename, boolean success);
    }

    // told of each status change
    public AudioCache.StatusListener statusListener;
    // told of the deletions of cached files
    public DeleteListener deleteListener;

    // the entries, written on the main thread and read by the saver's thread
    private final Map<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        // ConcurrentHashMap lets the saver iterate while the main thread writes; the capacity is
        // only an initial size hint.
        this.items = new ConcurrentHashMap<>(capacity);
        this.deleteListener = deleteListener;
    }

    // the entry for key, created when missing
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public boolean hasEntry(String key) {
        // The null check matters because ConcurrentHashMap throws on a null key.
        return key != null && items.containsKey(key);
    }

    /**
     * @return the entry for key, or an empty item
     */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public int getProgress(String key) {
        return getItem(key).progress;
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * sets the status of key and tells the status listener if it changed
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = obtain(key);
        // Setting the same status twice notifies once: PAUSED and then PAUSED again gives a single
        // listener call.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        // Progress is written first, so a listener reacting to the status already sees the new
        // progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * locks the entry to its downloaded file, or releases it
     */
    public void setLocked(String key, boolean locked) {
        obtain(key).downloaded = locked;
    }

    /**
     * @return whether a finished download (locked until deleted) has given the entry a file
     */
    public boolean hasFile(String key) {
        // During a download setTempPath has already given the entry a name but downloaded is still
        // false, so this stays false until setLocked(key, true).
        return getItem(key).downloaded && getLocalName(key).length() > 0;
    }

    public String getLocalName(String key) {
        return getItem(key).fileName;
    }

    /**
     * @return the path of the downloaded file of key, empty if it has none
     */
    public String getFilePath(String key) {
        String localName = getLocalName(key);
        return localName.length() > 0 ? new File(getCacheDirectory(), localName).getPath() : "";
    }

    /**
     * @return the path a download of key writes to before it is complete
     */
    public String getTempPath(String key) {
        // Built from the key alone, not the stored name, so the path is known before any entry
        // exists.
        return new File(getCacheDirectory(), makeLocalName(key) + ".tmp").getPath();
    }

    /**
     * records the temporary path of a starting download; the entry gets its file name
     */
    public void setTempPath(String key, String tempPath) {
        CacheItem item = obtain(key);
        item.tempPath = tempPath;
        // A name that is already set is kept, so a restarted download reuses it.
        if (item.fileName.length() == 0) {
            item.fileName = makeLocalName(key);
        }
    }

    /**
     * the directory of the downloaded files, in app storage
     */
    public String getCacheDirectory() {
        return new File(NetworkUtils.getApplicationContext().getFilesDir(), CACHE_DIRECTORY).getPath();
    }

    /**
     * copies the entries of another map into this one; an entry here that holds a downloaded file
     * is kept against one that doesn't, otherwise the other map's entry replaces it
     */
    public void mergeFrom(AudioCacheMap other) {
        for (CacheItem theirs : other.items.values()) {
            CacheItem ours = items.get(theirs.key);
            // Ours is replaced when we have none, when theirs is downloaded, or when ours is not;
            // ours is kept only when it is downloaded and theirs is not.
            if (ours == null || theirs.downloaded || !ours.downloaded) {
                // A copy is stored so the two maps never share a CacheItem.
                CacheItem copy = new CacheItem(theirs.key);
                copy.status = theirs.status;
                copy.progress = theirs.progress;
                copy.downloaded = theirs.downloaded;
                copy.fileName = theirs.fileName;
                copy.tempPath = theirs.tempPath;
                items.put(copy.key, copy);
            }
        }
    }

    // the entries, for the loader and the saver
    Collection<CacheItem> items() {
        return items.values();
    }

    void put(CacheItem item) {
        items.put(item.key, item);
    }

    /**
     * the name of the local file of a remote URI: a hash of the URI and its last path segment
     */
    private static String makeLocalName(String key) {
        String name = key;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // Hashing the full key, query included, keeps apart two URIs with the same last segment; a
        // key ending in / gives just the hash and an underscore.
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }
}
