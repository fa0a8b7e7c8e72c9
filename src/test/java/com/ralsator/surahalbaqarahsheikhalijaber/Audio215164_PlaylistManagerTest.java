/*
 * Drives the playlist manager service one intent at a time and records every local broadcast it
 * sends as its action name, followed by the status extra when there is one. Each intent is handled
 * synchronously on the test thread; the main looper is then idled so the queued broadcasts arrive
 * before they are read. A saved playlist is then loaded under different age limits, from a missing
 * file, and from a file that holds only a timestamp. The manager's current playlist is static, so
 * it is cleared before each test.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio215164_PlaylistManagerTest {
    private static final String PREFIX = "com.ralsator.surahalbaqarahsheikhalijaber.Audio215164.PlaylistManager.";
    private static final String EXTRA = "com.ralsator.surahalbaqarahsheikhalijaber.PlaylistManager.extra.";
    private static final String FILE = "Audio215164_playlist.json";

    private final List<String> broadcasts = new ArrayList<>();
    private Audio215164_PlaylistManager manager;

    @Before
    public void setUp() {
        manager = Robolectric.buildService(Audio215164_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR")) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The offset skips the prefix plus the ten characters of "broadcast.", so PREFIX +
                // "broadcast.PLAYLIST_NOT_LOADED" with status STALE is recorded as
                // "PLAYLIST_NOT_LOADED STALE".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
        // The current playlist is static, so a playlist set by an earlier test would otherwise
        // still be there.
        Audio215164_PlaylistManager.setCurrentPlaylist(null);
    }

    private List<String> handle(Intent intent) {
        // Clearing first makes each call return only the broadcasts caused by this intent.
        broadcasts.clear();
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so nothing reaches the receiver until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(broadcasts);
    }

    private Intent load(String filename, long maxAgeMillis) {
        Intent intent = Audio215164_PlaylistManager.createLoadIntent(manager, filename);
        // The manager reads the age limit from this extra; the tests pass 10 ms to force a stale
        // result and 0 to load regardless of age.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    @Test
    public void savesAndTellsStaleMissingAndBrokenFiles() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(manager).loadTracks(manager, R.array.Audio215164_track_files,
                R.array.Audio215164_track_titles, R.array.Audio215164_track_descriptions, R.array.Audio215164_track_types);
        // The path is set by hand after the tracks are built from the four resource arrays.
        builder.path = "Audio215164/playlist_0";
        Audio215164_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent save = new Intent(PREFIX + "action.SAVE", null, manager, Audio215164_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILE);
        assertEquals(asList("PLAYLIST_SAVED"), handle(save));
        assertEquals(LoadStatus.SAVED, Audio215164_PlaylistManager.getStatus(manager));

        // Sleeping 20 ms makes the saved file older than the 10 ms limit used on the next line, so
        // that load reports STALE, while the load with limit 0 still succeeds.
        Thread.sleep(20);
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), handle(load(FILE, 10L)));
        assertEquals(asList("PLAYLIST_LOADED"), handle(load(FILE, 0L)));
        assertEquals(LoadStatus.FRESH, Audio215164_PlaylistManager.getStatus(manager));
        // The five tracks come from the resource arrays loaded into the builder above.
        assertEquals(5, Audio215164_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(load("missing.json", 0L)));

        try (FileOutputStream out = manager.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // The timestamp is current, so this file is not stale; it fails only because it has no
            // playlist content, which the manager reports as ERROR_LOADING.
            out.write(("{\"timestamp\":" + System.currentTimeMillis() + "}").getBytes("UTF-8"));
        }
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(load(FILE, 0L)));
        assertEquals(LoadStatus.ERROR_LOADING, Audio215164_PlaylistManager.getStatus(manager));
    }
}
