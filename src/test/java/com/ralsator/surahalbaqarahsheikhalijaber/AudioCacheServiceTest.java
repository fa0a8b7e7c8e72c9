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
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The audio cache as the screens drive it: AudioCacheService with the services it starts, which
 * run here when the test hands them the intents the app started. A track is served from a temp
 * directory by python's http.server on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.ralsator.surahalbaqarahsheikhalijaber.";
    private static final int TRACK_SIZE = 100000;
    private static Process server;
    private static String trackUrl;

    private Application app;
    private AudioCacheService service;
    private FileDownloader downloader;
    private final List<Intent> broadcasts = new ArrayList<>();

    @BeforeClass
    public static void serveTrack() throws Exception {
        File dir = Files.createTempDirectory("www").toFile();
        byte[] data = new byte[TRACK_SIZE];
        new Random(1).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "track.mp3"))) {
            out.write(data);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "page.html"))) {
            out.write("<html>moved</html>".getBytes("UTF-8"));
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(port),
                "--bind", "127.0.0.1", "--directory", dir.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "log")).start();
        trackUrl = "http://127.0.0.1:" + port + "/track.mp3";
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * The support library keeps one broadcast manager, with its receivers, for the process, and the
     * registry of cache maps is static: both outlive a test.
     */
    @After
    public void forgetStaticState() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        for (String name : new String[] {"audio_cache.dat", "other.dat", "Podcast27135_cache.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    @Before
    public void setUp() {
        forgetStaticState();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(PREFIX + "FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    /** runs the services the app started, and the broadcasts they send, until none is left */
    private void runStartedServices() {
        shadowOf(getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                if (FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
                    downloader.onStartCommand(intent, 0, 1);
                } else {
                    downloader.onHandleIntent(intent);
                }
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    /** waits for a FileDeleteTask to finish and report on the main thread */
    private void waitUntilGone(File file) throws InterruptedException {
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
                values.add(String.valueOf(intent.getExtras().get(PREFIX + "extra." + extra)));
            }
        }
        return values;
    }

    private int autoplayCount() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            count += "test.PLAY".equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private PendingIntent autoplayIntent() {
        return PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private void downloadTrack() {
        service.selectFile("audio_cache.dat");
        runStartedServices();
        assertTrue(service.downloadAudio(trackUrl, false, true, autoplayIntent()));
        runStartedServices();
    }

    @Test
    public void downloadsFromTheLocalHostWithProgressAndAutoplays() throws Exception {
        service.selectFile("audio_cache.dat");
        runStartedServices();
        assertTrue(service.downloadAudio(trackUrl, false, true, autoplayIntent()));
        assertEquals(service.getString(R.string.status_downloading), shadowOf(service)
                .getLastForegroundNotification().extras.getString(android.app.Notification.EXTRA_TITLE));
        runStartedServices();

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(trackUrl));
        assertTrue(service.getItem(trackUrl).downloaded);
        File file = new File(service.getFilePath(trackUrl));
        assertEquals(new File(service.getCacheDirectory(), service.getLocalName(trackUrl)), file);
        assertEquals(TRACK_SIZE, file.length());
        assertFalse(new File(file.getPath() + ".tmp").exists());
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), received("AudioCache.broadcast.STATUS_CHANGE", "STATUS"));
        assertTrue(received("FileDownloader.broadcast.PROGRESS", "PROGRESS_BYTES").contains(String.valueOf(TRACK_SIZE)));
        assertEquals(List.of(String.valueOf(TRACK_SIZE)), received("FileDownloader.broadcast.PROGRESS", "TOTAL_BYTES").subList(0, 1));
        assertEquals(List.of(file.getPath()), received("AudioCache.broadcast.DOWNLOADED", "TO_PATH"));
        assertEquals(1, autoplayCount());
        // the notification went with the last download
        assertTrue(shadowOf(service).isForegroundStopped());

        // the next request finds the file in the cache
        service.downloadAudio(trackUrl, false);
        shadowOf(getMainLooper()).idle();
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(trackUrl));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsAQueuedDownload() throws Exception {
        service.selectFile("audio_cache.dat");
        runStartedServices();
        service.downloadAudio(trackUrl, false);
        service.cancelDownload(trackUrl);
        // the cancel reaches the downloader before the download is handled
        Intent download = shadowOf(app).getNextStartedService();
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.onHandleIntent(download);
        runStartedServices();

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(trackUrl));
        assertFalse(new File(service.getFilePath(trackUrl)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
        // a new request after the cancel downloads again
        Thread.sleep(2);
        service.downloadAudio(trackUrl, false);
        runStartedServices();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(trackUrl));
    }

    @Test
    public void refusesAPageInsteadOfAudio() {
        String pageUrl = trackUrl.replace("track.mp3", "page.html");
        service.selectFile("audio_cache.dat");
        runStartedServices();
        service.downloadAudio(pageUrl, false);
        runStartedServices();

        assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(pageUrl));
        assertFalse(new File(service.getFilePath(pageUrl)).exists());
        assertFalse(new File(service.getFilePath(pageUrl) + ".tmp").exists());
        assertEquals(List.of(service.getString(R.string.error_unacceptable_content_type, "text/html")),
                received("FileDownloader.broadcast.ERROR", "ERROR_MESSAGE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesTheCachedFile() throws Exception {
        downloadTrack();
        File file = new File(service.getFilePath(trackUrl));

        assertTrue(service.deleteCached(trackUrl));
        waitUntilGone(file);

        assertFalse(file.exists());
        assertFalse(service.getItem(trackUrl).downloaded);
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(trackUrl));
        assertEquals(List.of(file.getPath()), received("AudioCache.broadcast.DELETED", "TO_PATH"));
    }

    @Test
    public void savesTheCacheFileAndLoadsItBack() {
        service.selectFile("audio_cache.dat");
        runStartedServices();
        service.setProgressAndStatus("http://host/a.mp3", 1234, CacheItem.CacheStatus.PAUSED);
        service.setLocked("http://host/a.mp3", true);
        AudioCacheService.requestSave(app, service);
        runStartedServices();
        assertEquals(List.of("audio_cache.dat"), received("AudioCache.broadcast.SAVED", "FILENAME"));
        // saved once: nothing has changed since
        AudioCacheService.requestSave(app, service);
        assertNull(shadowOf(app).getNextStartedService());

        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.selectFile("audio_cache.dat");
        runStartedServices();

        assertTrue(received("AudioCache.broadcast.LOADED", "FILENAME").contains("audio_cache.dat"));
        assertEquals(1234, other.getProgress("http://host/a.mp3"));
        assertEquals(CacheItem.CacheStatus.PAUSED, other.getStatus("http://host/a.mp3"));
        assertTrue(other.getItem("http://host/a.mp3").downloaded);
    }

    @Test
    public void mergesAScreensCacheFileOnceAndDeletesIt() throws Exception {
        AudioCacheMap screenCache = new AudioCacheMap(16, null);
        screenCache.setProgressAndStatus("http://host/b.mp3", 99, CacheItem.CacheStatus.STOPPED);
        AudioCacheSaver.writeFile(app, "Podcast27135_cache.dat", screenCache);
        File file = app.getFileStreamPath("Podcast27135_cache.dat");

        service.selectFile("audio_cache.dat");
        service.loadAndMerge("Podcast27135_cache.dat");
        runStartedServices();
        waitUntilGone(file);

        assertEquals(99, service.getProgress("http://host/b.mp3"));
        assertEquals(CacheItem.CacheStatus.STOPPED, service.getStatus("http://host/b.mp3"));
        assertFalse(file.exists());
        assertTrue(received("AudioCache.broadcast.LOADED", "FILENAME").contains("Podcast27135_cache.dat"));
        assertTrue(AudioCacheService.getCacheMap("Podcast27135_cache.dat") == null);

        // a file of that name is not merged again
        AudioCacheSaver.writeFile(app, "Podcast27135_cache.dat", screenCache);
        service.setProgress("http://host/b.mp3", 5);
        service.loadAndMerge("Podcast27135_cache.dat");
        runStartedServices();
        assertEquals(5, service.getProgress("http://host/b.mp3"));
        assertTrue(file.exists());
    }

    @Test
    public void updatesTheCacheFileADownloadBelongsTo() throws Exception {
        service.selectFile("other.dat");
        runStartedServices();
        service.downloadAudio(trackUrl, false, true, autoplayIntent());
        Intent download = shadowOf(app).getNextStartedService();
        // another cache file is selected while the download runs
        service.selectFile("audio_cache.dat");
        runStartedServices();
        downloader.onHandleIntent(download);
        runStartedServices();

        assertFalse(service.hasCacheFile(trackUrl));
        String path = download.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertEquals(List.of(path), received("AudioCache.broadcast.DOWNLOADED", "TO_PATH"));
        assertEquals(1, autoplayCount());
        AudioCacheMap saved = AudioCacheLoader.readFile(app, "other.dat");
        assertTrue(saved.getItem(trackUrl).downloaded);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(trackUrl));
        assertEquals(path, saved.getFilePath(trackUrl));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
