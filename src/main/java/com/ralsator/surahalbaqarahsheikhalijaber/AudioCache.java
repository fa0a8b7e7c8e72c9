/*
 * Read-only view of the download cache, queried by remote URI, plus the callback type that
 * AudioCacheMap uses to report status changes.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

/**
 * AudioCache: the cache of downloads as its users see it, by key (the remote URI of an item)
 */
public interface AudioCache {
    /**
     * @param key the remote URI of the item
     * @return the stored playback position of the item
     */
    int getProgress(String key);

    /**
     * @param key the remote URI of the item
     * @return the cache status of the item, NONE if it has no entry
     */
    CacheItem.CacheStatus getStatus(String key);

    /**
     * listener told of each change of an item's status
     */
    interface StatusListener {
        /**
         * AudioCacheMap calls this only when the status really changes.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
