/*
 * Runs on IntentService's single worker thread, one request at a time. It checks the file name,
 * reads the JSON file AudioCacheSaver wrote, builds a fresh map and hands it to AudioCacheService.
 * It then sends exactly one result broadcast through LocalBroadcastManager. AudioCacheUpdater also
 * calls readFile directly, so its format must stay in step with AudioCacheSaver.writeFile.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * AudioCacheLoader: reads a cache file of the app's storage into an AudioCacheMap and registers the
 * map with AudioCacheService under the file's name. Its broadcasts carry the extras of the request
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public static final String ACTION_LOADED = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheLoader.broadcast.LOADED";
    public static final String ACTION_FILE_NOT_FOUND = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String ACTION_CANCELLED = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheLoader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A request without a file name is cancelled.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        if (filename == null || filename.length() == 0) {
            result = ACTION_CANCELLED;
        } else if (!getFileStreamPath(filename).exists()) {
            result = ACTION_FILE_NOT_FOUND;
        } else {
            try {
                AudioCacheService.registerCacheMap(filename, readFile(this, filename));
                result = ACTION_LOADED;
            } catch (IOException | JSONException e) {
                result = ACTION_ERROR;
            }
        }
        // Every non-null request ends in one broadcast, whichever of the four results it got.
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.makeBroadcast(intent, result));
    }

    /**
     * reads a cache file written by AudioCacheSaver
     * @param context whose storage holds the file
     * @param filename name of the cache file
     * @return a new map with the file's entries
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            // The whole file is buffered in memory before parsing; the stream is closed even if
            // copying fails.
            FileDownloader.copy(in, bytes, null);
        } finally {
            in.close();
        }
        JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
        // The new map has no delete or status listener, so filling it notifies nobody.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            CacheItem item = new CacheItem(entry.getString("key"));
            // valueOf needs the exact constant name that writeFile stored with name().
            item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
            item.downloaded = entry.getBoolean("downloaded");
            item.fileName = entry.getString("fileName");
            item.tempPath = entry.getString("tempPath");
            // put bypasses setStatus; if the file lists a key twice, the later entry replaces the
            // earlier.
            map.put(item);
        }
        return map;
    }
}
