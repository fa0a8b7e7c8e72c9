/*
 * Runs the audio cache service through RunApp's host against a LocalHost class rule that serves
 * files from stubs/www, and records every local broadcast the cache and file downloader send.
 * Tests call the service's public methods, then let queued work finish with RunApp.settle. The
 * results are read back from the service's entries, from files on disk, from broadcasts filtered
 * by action, and from the foreground notification. The cache-map registry is static and keyed by
 * file name: tests clear or fill it to force a reload from disk, or to check that a merged file
 * left no entry behind.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The audio cache as the screens drive it: AudioCacheService with the services it starts, run by
 * RunApp's host, and the tracks of the remote host's stand-in (stubs/www).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.ralsator.surahalbaqarahsheikhalijaber.";
    private static final String TRACK_URL = LocalHost.URL + "recitation_3.wav";
    /**
     * The track's size is read from disk once. It is then compared with the downloaded file's
     * length and with the progress extras.
     */
    private static final long TRACK_SIZE = new File("stubs/www/recitation_3.wav").length();

    /**
     * One server serves the whole class, so its URL is valid in every test.
     */
    @ClassRule
    public static LocalHost host = new LocalHost();

    private Application app;
    private AudioCacheService service;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        RunApp.startHost();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(PREFIX + "FileDownloader.broadcast.ERROR");
        // An intent with categories matches only a filter that holds all of them, so adding
        // CATEGORY_DEFAULT lets broadcasts that carry it through as well as those that carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = RunApp.service(AudioCacheService.class);
    }

    /** waits for a FileDeleteTask to finish and report on the main thread */
    private void waitUntilGone(File file) throws InterruptedException {
        // Polls for up to 250 × 20 ms, about five seconds, for the background delete. It then
        // waits 50 ms more and idles the main looper so that the task's report, posted to the main
        // thread, is delivered.
        for (int i = 0; i < 250 && file.exists(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(50);
        shadowOf(getMainLooper()).idle();
    }

    private List<String> received(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + action)) {
                // String.valueOf turns int and long extras into strings, so they compare with
                // string lists, and an absent extra shows as "null".
                values.add(String.valueOf(intent.getExtras().get(PREFIX + "extra." + extra)));
            }
        }
        return values;
    }

    private int autoplayCount() {
        int count = 0;
        // The autoplay PendingIntent is a plain broadcast on the application context, so firing it
        // shows up among the app's sent broadcasts and not as a local broadcast.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            count += "test.PLAY".equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private PendingIntent autoplayIntent() {
        return PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadsFromTheLocalHostWithProgressAndAutoplays() throws Exception {
        // A cache file is selected and loaded first, so the download has an entry to belong to.
        service.selectFile("audio_cache.dat");
        RunApp.settle();
        assertTrue(service.downloadAudio(TRACK_URL, false, true, autoplayIntent()));
        // The downloading notification is checked before settling, while the download is still
        // queued in the foreground.
        assertEquals(service.getString(R.string.status_downloading), shadowOf(service)
                .getLastForegroundNotification().extras.getString(android.app.Notification.EXTRA_TITLE));
        RunApp.settle();

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(TRACK_URL));
        assertTrue(service.getItem(TRACK_URL).downloaded);
        File file = new File(service.getFilePath(TRACK_URL));
        assertEquals(new File(service.getCacheDirectory(), service.getLocalName(TRACK_URL)), file);
        assertEquals(TRACK_SIZE, file.length());
        // No ".tmp" file is left beside the finished file.
        assertFalse(new File(file.getPath() + ".tmp").exists());
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), received("AudioCache.broadcast.STATUS_CHANGE", "STATUS"));
        assertTrue(received("FileDownloader.broadcast.PROGRESS", "PROGRESS_BYTES").contains(String.valueOf(TRACK_SIZE)));
        // Only the first progress broadcast is checked for the total; it already carries the full
        // size from the server.
        assertEquals(List.of(String.valueOf(TRACK_SIZE)), received("FileDownloader.broadcast.PROGRESS", "TOTAL_BYTES").subList(0, 1));
        assertEquals(List.of(file.getPath()), received("AudioCache.broadcast.DOWNLOADED", "TO_PATH"));
        assertEquals(1, autoplayCount());
        // the notification went with the last download
        assertTrue(shadowOf(service).isForegroundStopped());

        // the next request finds the file in the cache
        service.downloadAudio(TRACK_URL, false);
        // This request is answered from the cache, so idling the main looper is enough: no
        // download service is started, and the status becomes READY rather than DOWNLOADED.
        shadowOf(getMainLooper()).idle();
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(TRACK_URL));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesAPageInsteadOfAudio() throws Exception {
        String pageUrl = LocalHost.URL + "page.html";
        service.selectFile("audio_cache.dat");
        RunApp.settle();
        // The server answers this URL with text/html, which the downloader refuses. It removes
        // both the file and its temporary copy.
        service.downloadAudio(pageUrl, false);
        RunApp.settle();

        assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(pageUrl));
        assertFalse(new File(service.getFilePath(pageUrl)).exists());
        assertFalse(new File(service.getFilePath(pageUrl) + ".tmp").exists());
        assertEquals(List.of(service.getString(R.string.error_unacceptable_content_type, "text/html")),
                received("FileDownloader.broadcast.ERROR", "ERROR_MESSAGE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savesTheCacheFileAndLoadsItBack() throws Exception {
        service.selectFile("audio_cache.dat");
        RunApp.settle();
        // A PAUSED entry with progress 1234 and a lock is what gets written, so the reload below
        // can check all three values.
        service.setProgressAndStatus("http://host/a.mp3", 1234, CacheItem.CacheStatus.PAUSED);
        service.setLocked("http://host/a.mp3", true);
        AudioCacheService.requestSave(app, service);
        RunApp.settle();
        assertEquals(List.of("audio_cache.dat"), received("AudioCache.broadcast.SAVED", "FILENAME"));
        // saved once: nothing has changed since
        AudioCacheService.requestSave(app, service);
        assertNull(shadowOf(app).getNextStartedService());

        // Dropping the registry entry forces the new service to read the file from disk rather
        // than share the first service's map.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // A second, separately built service instance is used, so nothing in memory links it to
        // the first one.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.selectFile("audio_cache.dat");
        RunApp.settle();

        assertTrue(received("AudioCache.broadcast.LOADED", "FILENAME").contains("audio_cache.dat"));
        assertEquals(1234, other.getProgress("http://host/a.mp3"));
        assertEquals(CacheItem.CacheStatus.PAUSED, other.getStatus("http://host/a.mp3"));
        assertTrue(other.getItem("http://host/a.mp3").downloaded);
    }

    @Test
    public void mergesAScreensCacheFileOnceAndDeletesIt() throws Exception {
        // The screen's cache is built and written directly, without a service, as a screen would
        // leave it for the service to pick up.
        AudioCacheMap screenCache = new AudioCacheMap(16, null);
        screenCache.setProgressAndStatus("http://host/b.mp3", 99, CacheItem.CacheStatus.STOPPED);
        AudioCacheSaver.writeFile(app, "Podcast27135_cache.dat", screenCache);
        File file = app.getFileStreamPath("Podcast27135_cache.dat");

        service.selectFile("audio_cache.dat");
        // The merge runs in the background and then deletes the screen's file, hence the wait for
        // the file to disappear.
        service.loadAndMerge("Podcast27135_cache.dat");
        RunApp.settle();
        waitUntilGone(file);

        assertEquals(99, service.getProgress("http://host/b.mp3"));
        assertEquals(CacheItem.CacheStatus.STOPPED, service.getStatus("http://host/b.mp3"));
        assertFalse(file.exists());
        assertTrue(received("AudioCache.broadcast.LOADED", "FILENAME").contains("Podcast27135_cache.dat"));
        // A merged file leaves no map registered under its name.
        assertTrue(AudioCacheService.getCacheMap("Podcast27135_cache.dat") == null);

        // a file of that name is not merged again
        AudioCacheSaver.writeFile(app, "Podcast27135_cache.dat", screenCache);
        // Progress is changed to 5 after the first merge, so a second merge would overwrite it
        // with 99.
        service.setProgress("http://host/b.mp3", 5);
        service.loadAndMerge("Podcast27135_cache.dat");
        RunApp.settle();
        assertEquals(5, service.getProgress("http://host/b.mp3"));
        // The rewritten file stays on disk, showing the second merge was skipped before it could
        // delete it.
        assertTrue(file.exists());
    }

    @Test
    public void updatesTheCacheFileADownloadBelongsTo() throws Exception {
        service.selectFile("other.dat");
        RunApp.settle();
        // The download is requested while other.dat is selected; the switch on the next line
        // happens before any queued work runs.
        service.downloadAudio(TRACK_URL, false, true, autoplayIntent());
        // another cache file is selected before the download runs
        service.selectFile("audio_cache.dat");
        RunApp.settle();

        // The entry never lands in the newly selected cache. The finished download is written into
        // other.dat, with its status, its downloaded flag and the path broadcast as DOWNLOADED.
        assertFalse(service.hasEntry(TRACK_URL));
        List<String> downloaded = received("AudioCache.broadcast.DOWNLOADED", "TO_PATH");
        assertEquals(1, downloaded.size());
        String path = downloaded.get(0);
        assertEquals(TRACK_SIZE, new File(path).length());
        assertEquals(1, autoplayCount());
        AudioCacheMap saved = AudioCacheLoader.readFile(app, "other.dat");
        assertTrue(saved.getItem(TRACK_URL).downloaded);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(TRACK_URL));
        assertEquals(path, saved.getFilePath(TRACK_URL));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
