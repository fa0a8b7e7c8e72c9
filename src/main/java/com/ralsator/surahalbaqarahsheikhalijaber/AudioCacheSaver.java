/*
 * Serializes a registered map on the service's worker thread. It looks up the map by name, turns
 * each CacheItem into a JSON object, overwrites the private file, then sends one result broadcast.
 * AudioCacheUpdater shares writeFile, which must write the same six fields under the same names
 * that AudioCacheLoader.readFile reads.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;

/**
 * AudioCacheSaver: writes the map registered with AudioCacheService under FILENAME to the cache file
 * of that name in the app's storage. It is started as a foreground service. Its broadcasts carry
 * the extras of the request (FILENAME).
 */
public class AudioCacheSaver extends CacheFileService {
    public static final String ACTION_SAVED = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheSaver.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheSaver.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A request whose file has no registered map is cancelled.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        // With no map registered under the name, the file is left untouched.
        if (map == null) {
            result = ACTION_CANCELLED;
        } else {
            try {
                writeFile(this, filename, map);
                result = ACTION_SAVED;
            } catch (IOException | JSONException e) {
                result = ACTION_ERROR;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.makeBroadcast(intent, result));
    }

    /**
     * writes a map to a cache file, read back by AudioCacheLoader.readFile
     * @param context whose storage holds the file
     * @param filename name of the cache file
     * @param map the entries to write
     */
    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        JSONArray entries = new JSONArray();
        // Iterating the ConcurrentHashMap's values never throws while the main thread keeps
        // changing entries, but an entry changed mid-loop may or may not be included.
        for (CacheItem item : map.items()) {
            JSONObject entry = new JSONObject();
            entry.put("key", item.key);
            // Stored as name() so readFile's valueOf can turn it back into the constant.
            entry.put("status", item.status.name());
            entry.put("progress", item.progress);
            entry.put("downloaded", item.downloaded);
            entry.put("fileName", item.fileName);
            entry.put("tempPath", item.tempPath);
            entries.put(entry);
        }
        // MODE_PRIVATE replaces the file's previous contents entirely.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(entries.toString().getBytes("UTF-8"));
        } finally {
            // Closed in finally so a failed write still frees the stream; the exception then
            // becomes the ERROR broadcast.
            out.close();
        }
    }
}
