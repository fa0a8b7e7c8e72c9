/*
 * Records a finished download even when its file is not loaded. A map registered with
 * AudioCacheService is preferred and updated in place. Otherwise the file on disk is read, or a
 * new empty map is used when no file exists. The entry is then marked downloaded, and the whole
 * map is written back through AudioCacheSaver.writeFile, ending in one result broadcast.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * AudioCacheUpdater: records a finished download in a cache file that is not the one in use. It
 * takes the registered map of AUDIO_CACHE_FILENAME or reads the file, marks KEY downloaded at PATH
 * and saves the file. It is started as a foreground service. Its broadcasts carry the extras of the
 * request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends CacheFileService {
    public static final String ACTION_SET_DOWNLOADED = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String ACTION_SAVED = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheUpdater.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_PATH = "com.ralsator.surahalbaqarahsheikhalijaber.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * A request without cache file name, key or path is cancelled.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            result = ACTION_CANCELLED;
        } else {
            try {
                // Reading the file instead of using the registered map would lose changes the main
                // thread has not saved yet.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = getFileStreamPath(filename).exists()
                            ? AudioCacheLoader.readFile(this, filename)
                            : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
                // Lock, status and file name together make hasFile and getFilePath point at the
                // finished file.
                map.setLocked(key, true);
                // On a registered map this can notify its status listener, from this worker
                // thread.
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // Only the bare name is kept, since getFilePath joins it with the cache directory:
                // a PATH of .../audio_cache/1a2b_track.mp3 stores 1a2b_track.mp3.
                map.getItem(key).fileName = new File(path).getName();
                AudioCacheSaver.writeFile(this, filename, map);
                result = ACTION_SAVED;
            } catch (IOException | JSONException e) {
                result = ACTION_ERROR;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.makeBroadcast(intent, result));
    }
}
