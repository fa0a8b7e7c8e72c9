/*
 * Tests the playlist manager service under Robolectric against the local HTTP server. Each intent
 * is passed straight to onHandleIntent, then the main looper is drained, and the local broadcasts
 * sent are read back. Each broadcast is recorded as its action name without the prefix, plus any
 * status extra. One test covers expanding track lists from resource arrays into a playlist, saving
 * it, loading it back and saving again, checking the stored LoadStatus at each step. Another
 * checks that a missing feed builds nothing and that a cancel sent through startService ends the
 * queued expand and load work.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Podcast27135_PlaylistManagerTest {
    /**
     * As a class rule, the server is up before setUp runs for any test in this class.
     */
    @ClassRule
    public static LocalHost host = new LocalHost();

    private static final String FILE = "Podcast27135_playlist.json";

    /**
     * Filled by the receiver registered in setUp. handle clears it before each intent and returns
     * a copy.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Podcast27135_PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        RunApp.startHost();
        manager = Robolectric.buildService(Podcast27135_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        // Every category on an intent must be in the filter, so this lets broadcasts that carry
        // the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : asList(Podcast27135_PlaylistManager.BROADCAST_PLAYLIST_LOADED, Podcast27135_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Podcast27135_PlaylistManager.BROADCAST_PLAYLIST_SAVED, Podcast27135_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Podcast27135_PlaylistManager.BROADCAST_ERROR)) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Podcast27135_PlaylistManager.EXTRA_STATUS);
                // For example, the action BROADCAST_PREFIX + "ERROR" with status
                // CANCELLED_EXPANDING is recorded as "ERROR CANCELLED_EXPANDING". Without a
                // status, only the suffix is kept.
                broadcasts.add(intent.getAction().substring(Podcast27135_PlaylistManager.BROADCAST_PREFIX.length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
        // Each test starts from a playlist built with only its path set. This is the same path
        // that the expanded playlist later keeps as its id.
        Playlist.Builder builder = new Playlist.Builder(manager);
        builder.path = "Podcast27135/playlist_0";
        Podcast27135_PlaylistManager.setLoadedPlaylist(builder.build());
    }

    private List<String> handle(Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        // Broadcasts posted to the main looper are delivered only when it is idled, so the looper
        // is idled before the list is copied.
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(broadcasts);
    }

    private Intent expandIntent() {
        // Names the resource arrays holding each track's file, title, description and type, and
        // the file to save to. It also asks for a save once expanding ends.
        Intent intent = new Intent(Podcast27135_PlaylistManager.ACTION_EXPAND, null, manager, Podcast27135_PlaylistManager.class);
        intent.putExtra(Podcast27135_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast27135_track_files);
        intent.putExtra(Podcast27135_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast27135_track_titles);
        intent.putExtra(Podcast27135_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast27135_track_descriptions);
        intent.putExtra(Podcast27135_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast27135_track_types);
        intent.putExtra(Podcast27135_PlaylistManager.EXTRA_FILENAME, FILE);
        intent.putExtra(Podcast27135_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    @Test
    public void expandsTheFeedSavesAndLoadsIt() {
        // An expand with the save flag set sends EXPANDED and then SAVED, in that order.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent()));
        assertEquals(LoadStatus.SAVED, Podcast27135_PlaylistManager.readStatus(manager));
        Playlist expanded = Podcast27135_PlaylistManager.getLoadedPlaylist();
        assertEquals("Podcast27135/playlist_0", expanded.id);
        assertEquals(3, expanded.size());
        assertEquals("Episode 1: The Opening Verses", expanded.getItem(0).title);
        // The third track points at the local server by its file name, and it reports itself as
        // downloadable.
        assertEquals(LocalHost.URL + "episode_3.wav", expanded.getUri(2));
        assertTrue(expanded.getItem(2).isDownloadable());

        // Clearing the loaded playlist makes the load below read it back from the saved file. The
        // equality check then covers a full save and load round trip.
        Podcast27135_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(asList("PLAYLIST_LOADED"), handle(Podcast27135_PlaylistManager.newLoadIntent(manager, FILE)));
        assertEquals(LoadStatus.FRESH, Podcast27135_PlaylistManager.readStatus(manager));
        assertTrue(Podcast27135_PlaylistManager.getLoadedPlaylist().isEqualTo(expanded));

        Intent save = new Intent(Podcast27135_PlaylistManager.ACTION_SAVE, null, manager, Podcast27135_PlaylistManager.class);
        save.putExtra(Podcast27135_PlaylistManager.EXTRA_FILENAME, FILE);
        // A save with no expand before it still reports SAVED on its own.
        assertEquals(asList("PLAYLIST_SAVED"), handle(save));
    }

    @Test
    public void cancelStopsExpandingAndLoadingAndAMissingFeedFails() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast27135/playlist_0", "Podcast");
        String[] one = {"Podcast"};
        // An expander given a feed URL that the server does not have returns null from build.
        assertNull(expander.addTracks(new String[]{LocalHost.URL + "missing.xml"}, one, one, new String[]{"PODCAST_FEED"}).build());

        // the CANCEL reaches onStartCommand while an expand and a load wait for the worker thread
        manager.startService(expandIntent());
        manager.startService(Podcast27135_PlaylistManager.newLoadIntent(manager, FILE));
        manager.startService(new Intent(Podcast27135_PlaylistManager.ACTION_CANCEL, null, manager, Podcast27135_PlaylistManager.class));
        // Emptied just before settle runs the queued work, so only that work's broadcasts are
        // compared.
        broadcasts.clear();
        RunApp.settle();
        // Each queued job reports its own cancellation in the order it was queued, and the stored
        // status ends on the last one.
        assertEquals(asList("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"), broadcasts);
        assertEquals(LoadStatus.CANCELLED_LOADING, Podcast27135_PlaylistManager.readStatus(manager));
    }
}
