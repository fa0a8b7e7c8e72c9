/*
 * Keeps each subclass in the foreground for as long as it runs. Every start command first shows
 * the saving notification with startForeground, then hands the intent to IntentService's queue.
 * onDestroy removes the notification once that queue has been worked through.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * CacheFileService: base of the services that write a cache file (AudioCacheSaver,
 * AudioCacheUpdater). Each is started as a foreground service and shows the saving notification
 * while it runs.
 */
public abstract class CacheFileService extends IntentService {
    // id of the notification shown while a cache file is written (the downloads use another)
    private static final int NOTIFICATION_ID = 2;
    // the channel AudioCacheService creates
    private static final String NOTIFICATION_CHANNEL = "audio_cache";

    protected CacheFileService(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start, not only the first; reusing the same id updates the one
        // notification instead of adding another.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
