package com.ralsator.surahalbaqarahsheikhalijaber;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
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
public class AudioCacheSaver extends IntentService {
    public static final String ACTION_SAVED = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheSaver.broadcast.SAVED";
    public static final String ACTION_CANCELLED = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheSaver.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheSaver.broadcast.ERROR";

    // id of the notification shown while a cache file is written (the downloads use another)
    static final int NOTIFICATION_ID = 2;
    // the channel AudioCacheService creates
    private static final String NOTIFICATION_CHANNEL = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, makeNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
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
     * the notification of a service writing a cache file
     */
    static Notification makeNotification(Context context) {
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    /**
     * writes a map to a cache file, read back by AudioCacheLoader.readFile
     * @param context whose storage holds the file
     * @param filename name of the cache file
     * @param map the entries to write
     */
    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        JSONArray entries = new JSONArray();
        for (CacheItem item : map.items()) {
            JSONObject entry = new JSONObject();
            entry.put("key", item.key);
            entry.put("status", item.status.name());
            entry.put("progress", item.progress);
            entry.put("downloaded", item.downloaded);
            entry.put("fileName", item.fileName);
            entry.put("tempPath", item.tempPath);
            entries.put(entry);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(entries.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
