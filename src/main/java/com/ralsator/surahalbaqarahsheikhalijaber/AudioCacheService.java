package com.ralsator.surahalbaqarahsheikhalijaber;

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
 * AudioCacheService: handles downloads and caching of audio files as well as
 * loading and saving of the cache
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCache {
    /**
     * initial capacity of a newly created cache map
     * @return the default capacity
     */
    static int getDefaultCapacity() {
        // Every map this service creates starts with this capacity of 1024 entries.
        return DEFAULT_CAPACITY;
    }

    /**
     * saves the cache of a running service, or asks the service to save its cache if it has changed
     * @param context used to start the service
     * @param service the running service, or null
     */
    static void requestSave(Context context, AudioCacheService service) {
        // With a live instance, the save runs at once, but only when a change is newer than the
        // last completed save.
        if (service != null) {
            service.saveIfChanged();
            return;
        }
        // Without a live instance, the service is started with ONLY_IF_CHANGED, so onStartCommand
        // saves only if that instance has unsaved changes.
        Intent intent = new Intent(ACTION_SAVE_CACHE, null,
                context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
        context.startService(intent);
    }
    
    // status changes
    private AudioCache.StatusListener statusBroadcaster = new AudioCache.StatusListener() {
        // Every status change marks the cache as changed, so the next saveIfChanged writes it out.
        // The status is broadcast before the optional listener is told.
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // mark data as changed
            lastChangeTime = System.currentTimeMillis();
            
            // broadcast the status change
            broadcastManager.sendBroadcast(makeStatusChange(status, key));
            
            // The second listener is optional. When it is null, only the broadcast goes out.
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    // listener receiving changes to the cache
    private AudioCache.StatusListener statusListener;

    @Override
    public IBinder onBind(Intent intent) {
        // serve ourselves
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind rather than onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * life cycle: creates notification channel and registers the receivers
     */
    @Override
    public void onCreate() {
        // The broadcast manager must be obtained before the status listener is attached and the
        // receivers are registered, because both send or receive through it.
        super.onCreate();

        // obtain broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // get a reference to the notification manager
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel must exist before
        // startForeground posts a notification on it. Creating a channel that already exists again
        // does not reset the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create the channel on which all notifications will be sent
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map. It is replaced only when it is null or
        // the shared EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // initialize the cache map
            cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
        }
        // register for status changes from cache
        cache.statusListener = statusBroadcaster;

        // Each receiver is registered at most once, guarded by its null field, and onDestroy
        // unregisters it and nulls the field again.
        if (downloaderReceiver == null) {
            // create the file downloader receiver
            IntentFilter intentFilter = new IntentFilter("com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.broadcast.ERROR");
            // Senders add CATEGORY_DEFAULT to their intents. An intent matches only if the filter
            // lists every category it carries, so the filter must list it too.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // register file downloader receiver
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            // create the cache saver receiver
            IntentFilter intentFilter = new IntentFilter("com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            // register cache saver receiver
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // An empty string means no save is in progress. startSaver and the saver receiver
                // compare against this value.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            // create the cache loader receiver
            IntentFilter intentFilter = new IntentFilter("com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            // register cache loader receiver
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // An empty string means no load is in progress. loadFile and the loader receiver
                // compare against this value.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            // create the cache updater receiver
            IntentFilter intentFilter = new IntentFilter("com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            // register cache updater receiver
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * life cycle: unregisters the receivers; saves changed cache data
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered before cache is nulled below, because their handlers
        // dereference cache without a null check.
        if (downloaderReceiver != null) {
            // un-register file downloader receiver
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            // un-register cache saver receiver
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile keeps the saveIfChanged call below from being skipped as a
            // duplicate of an earlier save of the same file.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            // un-register cache loader receiver
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            // un-register cache updater receiver
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save any changes to the cache
        saveIfChanged();
        
        // remove the cache map's reference to us
        if (cache != null) {
            // Maps stay reachable through the static registry after this service is gone.
            // Detaching the listeners stops them from calling back into a destroyed instance.
            // selectCacheFile and mergeCachedFile attach them again.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        
        // dereference the currently selected cache map
        cache = null;
        
        super.onDestroy();
    }

    /**
     * life cycle: unused
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * lifecycle: handles the actions sent to the service
     * @param intent intent carrying the action and its extras
     * @param flags unused
     * @param startId unused
     * @return START_NOT_STICKY to not restart the service if it is killed
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // The service is not restarted after being killed. Any cache changes not yet saved are
        // lost then.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do beyond starting the service
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // extract the filename
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to the current file. If both are empty,
            // loadFile does nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                // if action didn't specify a filename, use the current one
                filename = currentFile;
            }
            // load the file
            loadFile(filename);
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // extract the filename
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The same fallback as for loading applies. startSaver ignores an empty filename.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                // if action didn't specify a filename, use the current one
                filename = currentFile;
            }
            // assure the cache should be or must be saved
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, the file is saved only when a change is newer than the
            // last save. Without the extra, it is always saved.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                // save the file
                saveFile(filename);
            }
        } else if (action.equals(ACTION_SET_ITEM)) {
            // not handled
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // start a download
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            // Overwrite and autoplay default to false. The autoplay PendingIntent may be absent
            // (null).
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadAudio(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            // delete the cached file for a key
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            // The result is ignored. The outcome reaches listeners as a DELETED or ERROR
            // broadcast.
            deleteCached(key);
        }

        return START_NOT_STICKY;
    }

    /**
     * handles task being removed
     * @param rootIntent
     */
    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    
    @Override
    public final int getProgress(String key) {
        // Returns -1 when there is no cache map.
        return this.cache != null ? this.cache.getProgress(key) : -1;
    }
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }
    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            // set the progress and status on the cache entry
            cache.setProgressAndStatus(key, progress, status);
        }
    }
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }
    @Override
    public final CacheItem.CacheStatus getStatus(String key) {
        // Returns NONE when there is no cache map.
        return this.cache != null ? this.cache.getStatus(key) : CacheItem.CacheStatus.NONE;
    }
    public final String getCacheDirectory() {
        // Returns an empty path when there is no cache map.
        return this.cache != null ? this.cache.getCacheDirectory() : "";
    }
    public final void setLocked(String key, boolean locked) {
        if (cache != null) {
            cache.setLocked(key, locked);
        }
    }
    /**
     * Returns false with no cache map, an empty key, no network connection, or no file entry for
     * the key. Returns true as soon as an entry has a file, before the asynchronous deletion
     * finishes.
     */
    public final boolean deleteCached(final String key) {
        boolean result = false;
        if (cache != null && key != null && key.length() > 0 && NetworkUtils.isConnected()) {
            if (cache.hasFile(key)) {
                // get the path of the cached file; if it isn't blank...
                final String filename = cache.getFilePath(key);
                if (filename != null && filename.length() > 0) {
                    File file = new File(filename);
                    // When the file is already gone, the entry is only reset to unlocked and
                    // READY. No DELETED broadcast is sent.
                    if (file.exists()) {
                        // delete it
                        new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                // The callback runs after the task finishes. It reads the cache
                                // field at that moment, so it acts on whichever map is current
                                // then.
                                if (success) {
                                    // un-lock the entry
                                    cache.setLocked(key, false);
                                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(key, filename);
                                } else {
                                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filename));
                                }
                            }
                        }).execute(filename);
                    } else {
                        cache.setLocked(key, false);
                        cache.setStatus(key, CacheItem.CacheStatus.READY);
                    }
                }
                // True even when the stored path was blank and nothing was deleted.
                result = true;
            }
        }
        return result;
    }
    /**
     * adds a cache map to the static registry for re-use across service instances
     * @param filename key to identify the cache map
     * @param acMap the cache map; null removes the entry
     */
    public static void registerCacheMap(String filename, AudioCacheMap acMap) {
        // An empty filename is ignored. The registry is created on first use.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                // ConcurrentHashMap rejects null values, so a null map is turned into a removal.
                if (acMap != null) {
                    cacheMaps.put(filename, acMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * get a cache map from the static registry
     * @param filename key to identify cache map
     * @return the cache map if found, null otherwise
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // try to get the cache map from the registry
        AudioCacheMap result = null;
        // Returns null when the registry has never been created.
        if (filename != null && filename.length() > 0
                && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }
    /**
     * remember cache filenames already handled by loadAndMerge
     * @param context
     * @param filename the name of the cache file
     */
    private static void markNotFound(Context context, String filename) {
        // assure we have a filename to deal with
        if (filename != null && filename.length() > 0) {
            // Entries are stored as "notfound_" plus the filename in the service's private
            // preferences. apply() writes asynchronously. The flag is set both when a merge file
            // is missing and after a successful merge.
            SharedPreferences prefs = context.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * see if a filename was already handled by loadAndMerge
     * @param context
     * @param filename to check
     * @return true if already handled, false if not
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        // Returns false for an empty or null filename without reading preferences.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SERVICE_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }
    /**
     * load a file and merge it into the current cache
     * @param filename cache file to load
     */
    public final void loadAndMerge(String filename) {
        // Files already flagged are skipped, and so is the current file, which would otherwise be
        // merged into itself. The loader is started directly and loadingFile is left untouched, so
        // a normal load in progress is not affected.
        if (filename.length() > 0
                && !isMarkedNotFound(this, filename)
                && !filename.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            // This flag makes the loader receiver send LOADED to mergeCachedFile and
            // FILE_NOT_FOUND to markNotFound, instead of the normal load handling.
            intent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }
    /**
     * override the file selection
     * @param filename cache file name
     */
    public final void selectFile(String filename) {
        // An empty filename is ignored. With no cache map, the target is selected directly without
        // any save or merge.
        if (filename.length() > 0) {
            // if the current cache isn't null...
            if (cache != null) {
                // if the filename matches the current file...
                if (filename.equals(currentFile)) {
                    // current file should already be loaded
                    return;
                }
                // When no file has been chosen yet, there is nothing to save to. The entries
                // gathered in memory are merged into the newly selected map instead.
                if (currentFile == null || currentFile.length() <= 0) {
                    // no file selected yet: merge the current cache into the new one
                    selectCacheFile(filename, true);
                    return;
                }
                // save the current cache selection to its associated file
                saveCurrent();
            }

            // now select the cache map for the desired new file
            selectCacheFile(filename, false);
        }
    }
    /**
     * assigns the cache associated with a file
     * @param filename file associated with the cache
     * @param merge if true, items in the existing map are merged to the new map
     */
    private void selectCacheFile(String filename, boolean merge) {
        // try to get the cache map from the registry
        AudioCacheMap acMap = getCacheMap(filename);
        // A map found in the registry may have had its listeners cleared by an earlier instance's
        // onDestroy, so they are attached again here.
        if (acMap != null) {
            acMap.deleteListener = deleteListener;
            acMap.statusListener = statusBroadcaster;
            // Entries are merged only between two distinct maps. Merging a map into itself is
            // skipped.
            if (merge && cache != null && acMap != cache) {
                acMap.mergeFrom(cache);
            }
            cache = acMap;
        } else {
            // On a registry miss, an empty map is registered and becomes current immediately, and
            // the file loads asynchronously. When LOADED arrives for this file, the loader
            // receiver calls selectCacheFile again with merge set.
            cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
            cache.statusListener = statusBroadcaster;
            registerCacheMap(filename, cache);
            loadFile(filename);
        }
        // currentFile is updated last. From here on, downloader broadcasts tagged with this
        // filename count as belonging to the current cache.
        currentFile = filename;
    }
    /**
     * download an audio file
     * @param path key to insert the downloaded file into the cache map
     * @param autoplay whether to play the file once it is downloaded
     * @return true if successful, false otherwise
     */
    public final boolean downloadAudio(String path, boolean autoplay) {
        // Never overwrites and passes no autoplay PendingIntent.
        return downloadAudio(path, false, autoplay, null);
    }
    /**
     * A key already pending returns true at once, without touching the foreground count. Every
     * call that starts a download raises foregroundCount through showForeground.
     */
    public final boolean downloadAudio(String path, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // if the file is already pending...
        if (isPending(path)) {
            // then ignore
            return true;
        }

        // Stays false when there is no cache map, the path is empty, or no network is connected.
        boolean result = false;
        // if the cache isn't null and the file is specified...
        if (cache != null && path != null && path.length() > 0) {
            // if not overwriting the existing file...
            if (!overwrite && cache.hasFile(path)) {
                // get the cached path
                String filepath = cache.getFilePath(path);
                // if the file exists...
                if (new File(filepath).exists()) {
                    // update the cache item
                    cache.setStatus(path, CacheItem.CacheStatus.READY);
                    // notify listeners the file is already cached
                    broadcastAlreadyCached(path, filepath);
                    // all done here
                    return true;
                }
            }

            // if there's a network connection...
            if (NetworkUtils.isConnected()) {
                // set the cache status
                cache.setStatus(path, CacheItem.CacheStatus.QUEUED);

                // assure the directory exists
                File dir = new File(cache.getCacheDirectory());
                // The result is ignored. mkdirs also returns false when the directory already
                // exists.
                dir.mkdirs();

                // get a temp path
                String temppath = cache.getTempPath(path);
                // The temporary path is stored on the entry before the download starts.
                cache.setTempPath(path, temppath);

                // start the download
                Intent dlIntent = new Intent(this, FileDownloader.class);
                // the URI to download
                dlIntent.putExtra(EXTRA_FROM_URI, path);
                // the path of the file
                dlIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(path));
                // set the preferred accept header for audio download requests
                dlIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                // whether to autoplay
                dlIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // the cache currently in use
                dlIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                // request timestamp
                dlIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                // include any autoplay intent
                if (autoplayIntent != null) {
                    dlIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // whether to overwrite any existing file
                dlIntent.putExtra(EXTRA_OVERWRITE, overwrite);
                // reject HTML responses
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // A server answering with an HTML page instead of audio produces an error rather
                // than a stored file.
                unacceptableMimeTypes.add("text/html");
                dlIntent.putStringArrayListExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // make sure we're in the foreground
                showForeground(getNotificationBuilder().setContentText("").build());
                // kick off the download
                startService(dlIntent);
                
                // add this key to the set of pending downloads
                addPendingDownload(path);

                // true = success
                result = true;
            }
        }
        return result;
    }
    /**
     * cancel a queued or running download
     * @param path key of the download to cancel
     */
    public final void cancelDownload(String path) {
        // Only QUEUED or DOWNLOADING items are cancelled. The status changes later, when the
        // downloader's CANCELLED broadcast arrives.
        if (cache != null && path != null && path.length() > 0) {
            // get the cache item status
            CacheItem.CacheStatus status = cache.getStatus(path);
            // if the item is queued or downloading...
            if (status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                // the path of the item whose download is to be cancelled
                intent.putExtra(EXTRA_FROM_URI, path);
                // request timestamp
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                // the cache currently in use
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(intent);
            }
        }
    }
    /**
     * @return the cache item for key, or an empty item
     * @param key a {@link java.lang.String} object.
     */
    public final CacheItem getItem(String key) {
        return this.cache != null ? this.cache.getItem(key) : CacheItem.empty();
    }
    /**
     * @return boolean shows whether there is a cache item with key in the cache map
     * @param key a {@link java.lang.String} object.
     */
    public final boolean hasEntry(String key) {
        // This checks for an entry, while hasFile checks that the entry has a file. An entry can
        // exist without a file.
        return this.cache != null ? this.cache.hasEntry(key) : false;
    }
    /**
     * @return boolean shows whether the cache map has a file for key
     * @param key a {@link java.lang.String} object.
     */
    public final boolean hasFile(String key) {
        return this.cache != null ? this.cache.hasFile(key) : false;
    }
    /**
     * @return path of the downloaded file associated with key
     * @param key a {@link java.lang.String} object.
     */
    public final String getFilePath(String key) {
        return this.cache != null ? this.cache.getFilePath(key) : "";
    }
    /**
     * @return filename of the downloaded file associated with key
     * @param key a {@link java.lang.String} object.
     */
    public final String getLocalName(String key) {
        return this.cache != null ? this.cache.getLocalName(key) : "";
    }

    // timestamp of last change to the service cache
    private long lastChangeTime;
    /**
     * lastSaveTime is set only when the saver reports SAVED for the file being saved. Both times
     * start at 0, so nothing counts as unsaved until the first change.
     */
    private long lastSaveTime;

    // the notification we use for everything
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // local broadcast manager
    LocalBroadcastManager broadcastManager;

    // cache files
    private String currentFile = "";
    /**
     * savingFile and loadingFile are null until onCreate. An empty string means nothing is in
     * progress.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * A queued file is loaded once the save in progress ends, whatever its outcome.
     */
    private String queuedFile = "";
    
    // number of times the service was put in the foreground and not yet released
    private int foregroundCount;
    
    // listen for updates from the cache updater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * This receiver handles results from AudioCacheUpdater. The updater is started for
         * downloads whose cache file was not the current one when they finished.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.PATH");
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        // if there is autoplay intent data...
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            // If the PendingIntent was cancelled, playback is skipped and the
                            // result still proceeds.
                            try {
                                // play the download
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only keys still pending release the foreground. This keeps results for other
                    // keys from lowering the count.
                    if (isPending(key)) {
                        // remove this key from the set of pending keys
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // The set is nulled when it becomes empty. isPending's null check
                                // then covers the empty case.
                                pendingDownloads = null;
                            }
                        }
                        
                        // broadcast an update to listening components
                        broadcastDownloaded(key, path);
                        // remove us from the foreground
                        if (--foregroundCount <= 0) {
                            // The count is clamped at zero. Pending changes are saved before the
                            // notification is removed along with the foreground state.
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // remove this key from the set of pending keys
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // remove us from the foreground
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        // remove this key from the set of pending keys
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // remove us from the foreground
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    // listen for cache saving messages
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Results for a file other than savingFile are ignored. Only SAVED advances lastSaveTime,
         * so after CANCELLED or ERROR the changes still count as unsaved.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // extract the filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // ignore if not currently saving this file
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    // broadcast the saved message
                    broadcastManager.sendBroadcast(makeSaved(filename));
                    savingFile = "";
                    
                    // load the queued file?
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // The queued load starts only after the save in progress has finished,
                        // been cancelled, or failed.
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // extract the file name
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // ignore if not currently saving this file
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    // load the queued file?
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    // load the queued file?
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    // listen for cache loading sequence messages
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A load for a file that is no longer current is ignored. A merge load is handled
            // whatever file is current.
            if ("com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // extract the filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.MERGE_AND_DELETE", false)) {
                        // if this was a merge-and-delete request...
                        if (mergeCachedFile(filename)) {
                            // mark data as changed
                            lastChangeTime = System.currentTimeMillis();
                            // broadcast the loaded message
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // cache file has been loaded - transfer the data to the new cache map
                        selectCacheFile(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        // mark data as changed
                        lastChangeTime = System.currentTimeMillis();
                        // broadcast the loaded message
                        broadcastLoaded(filename);
                        // clear loading status
                        loadingFile = "";
                    }
                }
            } else if ("com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // extract the file name
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // ignore if not currently loading this file
                if (filename != null && filename.equals(loadingFile)) {
                    // broadcast the cancelled message
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // extract the filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // for a loadAndMerge request...
                if (intent.getBooleanExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.MERGE_AND_DELETE", false)) {
                    // remember this filename was not found
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // ignore if not currently loading this file
                    if (filename != null && filename.equals(loadingFile)) {
                        // broadcast the error message
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // extract the filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // ignore for a loadAndMerge request
                if (!intent.getBooleanExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.MERGE_AND_DELETE", false)) {
                    // ignore if not currently loading this file
                    if (filename != null && filename.equals(loadingFile)) {
                        // broadcast the error message
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;
    
    // listen for updates from the FileDownloader service
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // extract our cache name and make sure it applies to whatever cache is currently in use
            String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Events are applied to the current map either when they are tagged with the current
            // cache file or when the current map already has an entry for the key.
            boolean currentFileIsOurCache = cacheFilename != null && cacheFilename.equals(currentFile);
            if ("com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                // This branch does not return. The later action checks simply fail to match.
                if (from != null && from.length() > 0 && (currentFileIsOurCache || cache.hasEntry(from))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // change the status of the file
                    cache.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);
                    
                    // add this key to the set of pending downloads
                    addPendingDownload(from);

                    // broadcast the status change to listeners
                    broadcastDownloading(from, path);
                }
            }
            if ("com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String path = intent.getStringExtra(EXTRA_FROM_URI);
                if (path != null && path.length() > 0) {
                    String filename = null;
                    // A completed download is locked. deleteCached unlocks the entry again.
                    if (currentFileIsOurCache || cache.hasEntry(path)) {
                        filename = intent.getStringExtra(EXTRA_TO_PATH);
                        // set cache status
                        cache.setLocked(path, true);
                        cache.setStatus(path, CacheItem.CacheStatus.DOWNLOADED);
                        // audio needs to be played too?
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            // if there is autoplay intent data...
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    // play the download
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // whether this download holds the service in the foreground
                        boolean inForeground = currentFileIsOurCache || isPending(path);
                        // remove this key from the set of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // this download has completed - broadcast the download-completed message
                        broadcastDownloaded(path, filename);
                        if (inForeground) {
                            // remove us from the foreground
                            if (--foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is also handed to
                    // AudioCacheUpdater, even when the current map had an entry and was updated
                    // above.
                    if (!currentFileIsOurCache) {
                        // tell the cache updater to take care of it
                        filename = intent.getStringExtra(EXTRA_TO_PATH);
                        // Nothing is handed over unless the cache filename, the key and the saved
                        // path are all non-empty.
                        if (cacheFilename != null && !cacheFilename.isEmpty()
                                && path != null && !path.isEmpty()
                                && filename != null && !filename.isEmpty()) {
                            Intent updaterIntent = new Intent("com.ralsator.surahalbaqarahsheikhalijaber.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
                            updaterIntent.putExtra(EXTRA_KEY, path);
                            updaterIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.PATH", filename);
                            // From Android O, a service started this way must call startForeground
                            // within the system time limit.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                // Returning here keeps the checks for the remaining actions from running.
                return;
            }
            if ("com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String path = intent.getStringExtra(EXTRA_FROM_URI);
                if (path != null && path.length() > 0 && (currentFileIsOurCache || cache.hasEntry(path))) {
                    // Both byte counts default to 0 when the extras are absent.
                    long loaded = intent.getLongExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.TOTAL_BYTES", 0);
                    // extract just the local filename from the pathname
                    String filename = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filename != null) {
                        // Only the last path segment is shown. For example, "/files/cache/a.mp3"
                        // becomes "a.mp3". Backslashes are tried when no forward slash is found.
                        int slash = filename.lastIndexOf('/');
                        if (slash < 0) {
                            slash = filename.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            filename = filename.substring(slash + 1);
                        }
                    } else {
                        filename = "";
                    }
                    // update the progress notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total, (int)loaded, false)
                            .build();
                    // This uses the same id as startForeground, so the foreground notification is
                    // updated in place. Example: 500000 of 2000000 bytes shows a bar a quarter
                    // full.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra(EXTRA_FROM_URI);
                // Only a key still pending, or a download for the current cache file, lowers the
                // foreground count.
                if (path != null && path.length() > 0 && (currentFileIsOurCache || cache.hasEntry(path))) {
                    // set the cache element status to cancelled
                    cache.setStatus(path, CacheItem.CacheStatus.CANCELLED);
                    // if the cache being updated is in use...
                    if (currentFileIsOurCache || isPending(path)) {
                        // remove this path from the set of pending paths
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // remove us from the foreground
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.ralsator.surahalbaqarahsheikhalijaber.FileDownloader.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra(EXTRA_FROM_URI);
                if (path != null && path.length() > 0 && (currentFileIsOurCache || cache.hasEntry(path))) {
                    // set the cache element status to ERROR
                    cache.setStatus(path, CacheItem.CacheStatus.ERROR);
                    String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (msg != null && msg.length() > 0) {
                        // broadcast the error message
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(ACTION_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // With a message, the text itself goes in the FILE extra.
                        // broadcastErrorFor instead puts the message in ERROR_MESSAGE and the key
                        // in FILE.
                        errorIntent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FILE", msg);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    
                    // if the cache being updated is in use...
                    if (currentFileIsOurCache || isPending(path)) {
                        // remove this path from the set of pending paths
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(path);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // remove us from the foreground
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;
    
    // map of audio cache tables by audio cache filename
    static private Map<String, AudioCacheMap> cacheMaps;
    // listener reporting the results of cached file deletions
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String path, String filename, boolean success) {
            if (success) {
                // broadcast deletion message
                broadcastDeleted(path, filename);
            } else {
                // broadcast the failure
                broadcastErrorFor(path, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };
    // our audio cache table
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
    // set of downloads still in progress - used to decide whether to remove service from foreground
    private Set<String> pendingDownloads;
    // check if item is already pending
    final boolean isPending(String key) {
        // Returns false for a null key and when no downloads are pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
    // add new item to set of pending downloads
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // The set is created on demand and nulled again when it empties.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }
    // default capacity of cache map
    private static final int DEFAULT_CAPACITY = 1024;
    
    // name of service settings file
    private static final String SERVICE_NAME = "AudioCacheService";
    
    // intents received by the service
    public static final String ACTION_START = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.action.DELETE";
    public static final String EXTRA_KEY = "com.ralsator.surahalbaqarahsheikhalijaber.extra.KEY";
    public static final String EXTRA_FILENAME = "com.ralsator.surahalbaqarahsheikhalijaber.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.ralsator.surahalbaqarahsheikhalijaber.extra.ONLY_IF_CHANGED";
    // the URL from which to download the file
    public static final String EXTRA_FROM_URI = "com.ralsator.surahalbaqarahsheikhalijaber.extra.FROM_URI";
    // the local path to which to save the file
    public static final String EXTRA_TO_PATH = "com.ralsator.surahalbaqarahsheikhalijaber.extra.TO_PATH";
    // whether to play the file after the download
    public static final String EXTRA_AUTOPLAY = "com.ralsator.surahalbaqarahsheikhalijaber.extra.AUTOPLAY";
    // whether to overwrite the existing file
    public static final String EXTRA_OVERWRITE = "com.ralsator.surahalbaqarahsheikhalijaber.extra.OVERWRITE";
    // PendingIntent to send to start playing the file
    public static final String EXTRA_AUTOPLAY_INTENT = "com.ralsator.surahalbaqarahsheikhalijaber.extra.AUTOPLAY_INTENT";
    // time the request was made
    public static final String EXTRA_TIMESTAMP = "com.ralsator.surahalbaqarahsheikhalijaber.extra.TIMESTAMP";
    // accept header for the download request
    public static final String EXTRA_ACCEPT_HEADER = "com.ralsator.surahalbaqarahsheikhalijaber.extra.ACCEPT_HEADER";
    // name of the cache file the download belongs to
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ralsator.surahalbaqarahsheikhalijaber.extra.AUDIO_CACHE_FILENAME";
    
    // notification channel on which all notifications are sent
    private static final String NOTIFICATION_CHANNEL = "audio_cache";
  
    // broadcasts sent by the service
    public static final String ACTION_STATUS_CHANGE = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.STATUS_CHANGE";
    private Intent makeStatusChange(CacheItem.CacheStatus status, String key) {
        Intent intent = new Intent();
        // broadcast the status-change message
        intent.setAction(AudioCacheService.ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, not the enum value.
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        // the file whose status has changed
        intent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FILE", key);
        return intent;
    }
    public static final String EXTRA_STATUS = "com.ralsator.surahalbaqarahsheikhalijaber.extra.STATUS";
    
    public static final String ACTION_SAVED = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.SAVED";
    private Intent makeSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }
    public static final String ACTION_LOADED = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.LOADED";
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        // broadcast the loaded message
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    public static final String ACTION_DOWNLOADING = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.DOWNLOADING";
    void broadcastDownloading(String path, String filepath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, path);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, filepath);
        broadcastManager.sendBroadcast(intent);
    }
    public static final String ACTION_DOWNLOADED = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.DOWNLOADED";
    /**
     * Broadcast a download-completed message
     * @param from: the URL whose data was successfully downloaded and saved
     * @param to: the path of the saved file
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        // broadcast the download-complete message
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }
    public static final String ACTION_ALREADY_IN_CACHE = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Broadcast a download-skipped message
     * @param from: the URL whose data is already cached
     * @param to: the path of the cached file
     */
    private void broadcastAlreadyCached(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        // broadcast the already-in-cache message
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(intent);
    }
    public static final String ACTION_CANCELLED = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.CANCELLED";
    final void broadcastCancelled(String filename) {
        // broadcast cancelled message
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    public static final String ACTION_ERROR = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.ERROR";
    final void broadcastError() {
        // broadcast error message
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A plain error carries no key in FILE, unlike broadcastErrorFor.
        intent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    public static final String EXTRA_ERROR_MESSAGE = "com.ralsator.surahalbaqarahsheikhalijaber.extra.ERROR_MESSAGE";
    final void broadcastErrorFor(String key, String message) {
        // broadcast error message
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra("com.ralsator.surahalbaqarahsheikhalijaber.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }
    public static final String ACTION_DELETED = "com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.broadcast.DELETED";
    final void broadcastDeleted(String key, String filename) {
        // broadcast the deleted message
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each call must be matched by exactly one decrement in the receivers. The foreground is
     * released only when the count returns to zero. Calling again with the same id replaces the
     * notification.
     */
    private void showForeground(Notification notification) {
        // increment foreground count
        ++foregroundCount;
        // show the notification in the foreground
        startForeground(R.id.audio_download_notification, notification);
    }
    
    // check for modified, unsaved files
    private boolean hasUnsavedChanges() {
        // The comparison is strict. A change in the same millisecond as the recorded save does not
        // count as unsaved: a change at 1000 against a save at 1000 gives false.
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Creates the download notification builder
     * @return a NotificationCompat.Builder for the download notification
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is kept and reused, so text and progress set by one build carry over until
        // they are set again. downloadAudio clears the text before each download.
        if (notificationBuilder == null)
        {
            // initialize builder
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        // return the notification builder
        return notificationBuilder;
    }
    
    
    // save the cache to its associated file
    private void saveIfChanged() {
        // if this cache has changed and needs saving...
        if (hasUnsavedChanges()) {
            // The map is always saved under currentFile. If no file is selected, startSaver does
            // nothing.
            startSaver(currentFile, cache);
        }
    }

    /**
     * saves the current cache map to persistent storage
     * @param filename file to associate with the cache
     */
    private void saveFile(String filename) {
        startSaver(filename, cache);
    }
    /**
     * saves the currently selected cache
     */
    private void saveCurrent() {
        // The map is registered first so the saver can find it by filename.
        registerCacheMap(currentFile, cache);
        saveFile(currentFile);
    }
    private void startSaver(String filename, AudioCacheMap acMap) {
        // The saver receives only the filename. The map is handed over through the static registry
        // under that name, so it is registered before the saver starts.
        if (filename != null && filename.length() > 0 && acMap != null) {
            // don't save the same file twice at once
            if (!filename.equals(savingFile)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // specify the map to be saved
                registerCacheMap(filename, acMap);
                // and associate it with this filename
                saverIntent.putExtra(EXTRA_FILENAME, filename);
                // send an intent with map info to save
                savingFile = filename;
                // From Android O, a service started this way must call startForeground within the
                // system time limit.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }
    /**
     * load the cache from its associated file
     * @param filename cache filename
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            // loadingFile is set before the loader starts. A repeat request for the same file is
            // ignored until LOADED, CANCELLED or an error clears it.
            if (filename.equals(loadingFile)) {
                // ignore second request to load the file
            } else {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFile = filename;
                startService(intent);
                // Starting the load satisfies any queued request for the same file.
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * merge a loaded cache file into the existing cache and delete the file
     * @param filename to merge
     * @return true if the file's cache map was found
     */
    private boolean mergeCachedFile(String filename) {
        // Returns false when the loaded file has no map in the registry. In that case nothing is
        // merged, deleted or flagged, and no LOADED broadcast follows.
        boolean result = false;
        // bother only if we have a filename other than the current one
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap acMap = getCacheMap(filename);
            if (acMap != null) {
                // adjust cache listeners
                if (acMap != null) {
                    acMap.deleteListener = deleteListener;
                    acMap.statusListener = statusBroadcaster;
                    // if acMap is new, merge cache into it
                    if (acMap != cache && cache != null) {
                        acMap.mergeFrom(cache);
                    }
                    // acMap becomes current cache
                    cache = acMap;
                    // be sure current file is in the registry
                    registerCacheMap(currentFile, cache);
                }
                
                // delete the cache file we just loaded
                File file = getFileStreamPath(filename);
                String filepath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new MergeDeleteListener(this, filepath)).execute(filepath);
                }
                // don't merge this file again
                markNotFound(this, filename);
                // drop the merged map from the registry
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                
                result = true;
            }
        }
        return result;
    }
}
