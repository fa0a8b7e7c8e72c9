/*
 * Holds the state of one remote audio item as public fields, with CacheStatus mapping each state
 * to its display string; empty gives a blank placeholder item.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.content.Context;

/**
 * CacheItem: the cache entry of one remote audio item
 */
public class CacheItem {
    /**
     * status of an item: its download, and the player's use of it
     */
    public enum CacheStatus {
        /**
         * Uses 0 to mean no string resource; getDisplayText checks for that value and returns an
         * empty string instead of calling getString.
         */
        NONE(0),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int textId;

        CacheStatus(int textId) {
            this.textId = textId;
        }

        /**
         * @param context used to read the app's strings
         * @return the text shown for this status; NONE shows nothing
         */
        public String getDisplayText(Context context) {
            return textId != 0 ? context.getString(textId) : "";
        }
    }

    // the remote URI of the item
    public String key;
    /**
     * Starts at NONE, so a new item shows no status text until a download or playback sets one.
     */
    public CacheStatus status = CacheStatus.NONE;
    // the stored playback position
    public int progress;
    // set by a finished download: the entry is locked to its file until the file is deleted
    public boolean downloaded;
    // name of the downloaded file in the cache directory, empty before a download is started
    public String fileName = "";
    // path of the file a running download writes to
    public String tempPath = "";

    /**
     * Package-private, so only code in this package creates keyed items; the key is stored as
     * given, without checks.
     */
    CacheItem(String key) {
        this.key = key;
    }

    /**
     * @return an item without key, file or status
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
