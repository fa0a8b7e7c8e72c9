/*
 * Runs the podcast list and episode screens as a user would, under Robolectric, against the local
 * HTTP server. setUp clears the static loaded playlist, makes paused AsyncTasks run inline, and
 * takes the audio and cache service instances from RunApp. Each test opens the list, taps an
 * episode, and builds the episode activity from the intent that tap started. After each user
 * action, run() lets RunApp settle posted work and started services. The test then checks screen
 * text, visibility and menus, together with playback and cache state. The play mode comes from the
 * DEFAULT_PLAY_MODE preference, which setPlayMode writes.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Date;

/** The podcast screens as a user runs them, from the list over the feed on the local host. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {

    /**
     * The server stays up for the whole class, so it is ready before setUp or any screen asks for
     * the feed.
     */
    @ClassRule
    public static LocalHost host = new LocalHost();

    private Application app;
    private AudioService audioService;
    private AudioCacheService cacheService;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static state outlives a test in Robolectric's sandbox: start each test with none
        Podcast27135_PlaylistManager.setLoadedPlaylist(null);
        // The work of AsyncTasks runs at once on the calling thread, so no test waits on a
        // background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RunApp.startHost();
        // These instances are held so that tests can query playback and cache state directly.
        audioService = RunApp.service(AudioService.class);
        cacheService = RunApp.service(AudioCacheService.class);
    }

    /** Runs posted work and the services the app starts, as RunApp's host does. */
    private void run() throws Exception {
        RunApp.settle();
    }

    private Podcast27135 openList() throws Exception {
        // setup takes the activity through create, start and resume. run then lets the feed work
        // it starts finish, so the adapter holds the episodes.
        Podcast27135 list = Robolectric.buildActivity(Podcast27135.class).setup().get();
        run();
        return list;
    }

    private Podcast27135_Episode openEpisode(Podcast27135 list, int position) throws Exception {
        ListView listView = list.findViewById(R.id.episode_list);
        // The click passes no view and uses the position as both position and id. The intent it
        // starts is taken from the shadow and used to build the episode screen.
        listView.performItemClick(null, position, position);
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast27135_Episode episode = Robolectric.buildActivity(Podcast27135_Episode.class, intent).setup().get();
        run();
        return episode;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String string(int id) {
        return app.getString(id);
    }

    /** The context menu of the play controls, as a long press builds it. */
    private Menu contextMenu(Podcast27135_Episode episode) throws Exception {
        // ContextMenuBuilder is internal to the platform, so it is made by reflection. The button
        // row then fills it the way a long press would.
        ContextMenu menu = ReflectionHelpers.callConstructor(
                Class.forName("com.android.internal.view.menu.ContextMenuBuilder").asSubclass(ContextMenu.class),
                ReflectionHelpers.ClassParameter.from(Context.class, episode));
        episode.findViewById(R.id.buttons).createContextMenu(menu);
        return menu;
    }

    private static MenuItem titled(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // Matches on the displayed title text. An item left out of the menu, such as one for a
            // disabled feature, therefore gives null.
            if (title.contentEquals(menu.getItem(i).getTitle()))
                return menu.getItem(i);
        }
        return null;
    }

    private void chooseFromContextMenu(Podcast27135_Episode episode, int titleId) throws Exception {
        MenuItem item = titled(contextMenu(episode), string(titleId));
        // The title is the failure message, so a failure names the missing item.
        assertNotNull(string(titleId), item);
        // Calls the activity's handler as a tap on the item would, then settles whatever work the
        // choice started.
        episode.onContextItemSelected(item);
        run();
    }

    private MenuItem optionsItem(Activity activity, int id) {
        // Idles the main looper first so that any posted menu creation has run before the item is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void setPlayMode(PlayerType playerType) {
        // commit writes synchronously, so the next screen or service that reads the mode sees the
        // new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", playerType.name()).commit();
    }

    @Test
    public void listsTheFeedsEpisodesAndShowsOne() throws Exception {
        Podcast27135 list = openList();
        ListView listView = list.findViewById(R.id.episode_list);
        // The feed holds three episodes, and the adapter's items are their titles.
        assertEquals(3, listView.getAdapter().getCount());
        assertEquals("Episode 2: The Believers", listView.getAdapter().getItem(1));

        Podcast27135_Episode episode = openEpisode(list, 1);
        assertEquals("Episode 2: The Believers", text(episode, R.id.title_text));
        // Position 1 is shown one-based, as track 2 of 3.
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("Verses 6 to 20.", text(episode, R.id.description_text));
        // An RSS date months old reads as its date
        assertEquals(DateUtils.getRelativeTimeSpanString(Date.UTC(124, 0, 8, 8, 0, 0), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(),
                text(episode, R.id.date_text));
        // The total time is shown as hours, minutes and seconds: 1:02:03.
        assertEquals("1:02:03", text(episode, R.id.time_total));

        episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(episode.isFinishing());
    }

    @Test
    public void aListOpenedWhileItsManagerExpandsAsksForNoSecondLoad() throws Exception {
        // A stored EXPANDING status marks the manager as already busy. Opening the list must then
        // deliver no ACTION_LOAD.
        app.getSharedPreferences(Podcast27135_PlaylistManager.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString(Podcast27135_PlaylistManager.STATUS_KEY, LoadStatus.EXPANDING.name()).commit();
        openList();
        assertFalse(RunApp.delivered.contains(Podcast27135_PlaylistManager.ACTION_LOAD));
    }

    @Test
    public void aFeedExpandedAnewReachesThePlayingEpisode() throws Exception {
        Podcast27135_Episode episode = openEpisode(openList(), 0);
        episode.findViewById(R.id.play).performClick();
        run();
        // Deleting the saved playlist makes the reopened list expand the feed again. The new
        // loaded playlist must be the very instance the playing service holds, and playback must
        // go on.
        app.deleteFile(Podcast27135.SAVED_PLAYLIST);
        openList();
        assertSame(Podcast27135_PlaylistManager.getLoadedPlaylist(), audioService.getPlaylist());
        assertTrue(audioService.isPlaying());
    }

    @Test
    public void playsAndPausesAStreamedEpisode() throws Exception {
        Podcast27135_Episode episode = openEpisode(openList(), 0);
        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(audioService.isPlaying());
        // The default play mode streams, so the item plays from the server URL and not from a
        // cached file.
        assertFalse(audioService.isPlayingCachedFile());
        assertEquals("http://localhost:8931/episode_1.wav", audioService.getCurrentItem().uri);
        assertEquals(string(R.string.status_streaming), text(episode, R.id.status_text));
        // The play and pause buttons swap visibility as the state changes, and the status line
        // follows.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        episode.findViewById(R.id.pause).performClick();
        run();
        assertTrue(audioService.isPaused());
        assertEquals(string(R.string.status_paused), text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(audioService.isPlaying());
        assertEquals(string(R.string.status_streaming), text(episode, R.id.status_text));
        chooseFromContextMenu(episode, R.string.audio_context_menu_stop);
        assertTrue(audioService.isStopped());
        // Stopping leaves the status line empty.
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void downloadsFirstThenPlaysTheCachedFile() throws Exception {
        setPlayMode(PlayerType.DOWNLOAD);
        Podcast27135_Episode episode = openEpisode(openList(), 2);
        episode.findViewById(R.id.play).performClick();
        // Only the main looper is idled here, not the services, so the status still reads queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.status_queued), text(episode, R.id.status_text));

        // Settling runs the cache service's download. In download mode, fetching does not start
        // playback by itself.
        run();
        assertFalse(audioService.isPlaying());
        assertTrue(new File(cacheService.getFilePath("http://localhost:8931/episode_3.wav")).isFile());
        assertEquals(string(R.string.status_downloaded), text(episode, R.id.status_text));
        // The progress broadcasts set the bar in kilobytes: 2044 bytes make 1
        ProgressBar bar = episode.findViewById(R.id.download_progress);
        assertEquals(1, bar.getMax());
        // The bar is hidden once the download is complete.
        assertEquals(View.GONE, bar.getVisibility());

        // A second tap, with the file now in the cache, plays the local copy.
        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(audioService.isPlaying());
        assertTrue(audioService.isPlayingCachedFile());
        assertEquals(string(R.string.status_playing), text(episode, R.id.status_text));

        // a file that can't be deleted: the episode shows why
        File file = new File(cacheService.getFilePath("http://localhost:8931/episode_3.wav"));
        file.delete();
        // File.delete cannot remove a directory that has contents. A non-empty directory at the
        // file's path therefore makes deletion fail.
        new File(file, "in_use").mkdirs();
        chooseFromContextMenu(episode, R.string.audio_context_menu_delete);
        // The status shows the general error message wrapping the unable-to-delete text, which
        // names the path.
        assertEquals(app.getString(R.string.error_message, app.getString(R.string.unable_to_delete_file, file.getPath())),
                text(episode, R.id.status_text));
    }

    @Test
    public void contextMenuStreamsRewindsPausesAndStops() throws Exception {
        Podcast27135_Episode episode = openEpisode(openList(), 0);
        Menu menu = contextMenu(episode);
        // downloadsEnabled is off: no download items
        assertNull(titled(menu, string(R.string.audio_context_menu_download)));
        assertNull(titled(menu, string(R.string.audio_context_menu_download_and_play)));

        // Choosing Stream starts playback, and that item then no longer appears in a freshly built
        // menu.
        chooseFromContextMenu(episode, R.string.audio_context_menu_stream);
        assertTrue(audioService.isPlaying());
        assertNull(titled(contextMenu(episode), string(R.string.audio_context_menu_stream)));
        // Advancing the main looper clock by three seconds lets playback time pass, so the seek
        // bar moves off zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() > 0);

        chooseFromContextMenu(episode, R.string.audio_context_menu_rewind);
        // Rewind brings the bar below 1000 and sets the elapsed time to 0:00.
        assertTrue(seekBar.getProgress() < 1000);
        assertEquals("0:00", text(episode, R.id.time_current));

        chooseFromContextMenu(episode, R.string.audio_context_menu_pause);
        assertTrue(audioService.isPaused());
        chooseFromContextMenu(episode, R.string.audio_context_menu_stop);
        assertTrue(audioService.isStopped());
    }

    @Test
    public void contextMenuCancelsADownloadThenPlaysAndDeletesTheFile() throws Exception {
        setPlayMode(PlayerType.DOWNLOAD);
        String uri = "http://localhost:8931/episode_2.wav";
        Podcast27135_Episode episode = openEpisode(openList(), 1);
        episode.findViewById(R.id.play).performClick();
        // Nothing is settled between the tap and this choice, so the cancel reaches the download
        // while it is still queued.
        chooseFromContextMenu(episode, R.string.audio_context_menu_cancel_download);
        assertEquals(string(R.string.status_cancelled), text(episode, R.id.status_text));
        assertFalse(cacheService.hasFile(uri));
        File file = new File(cacheService.getFilePath(uri));
        assertFalse(file.exists());
        // the cancelled download no longer holds the cache service in the foreground
        assertTrue(shadowOf(cacheService).isForegroundStopped());

        // In download mode a new tap fetches the file again, and the settle completes it.
        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(cacheService.hasFile(uri));
        // With the file cached, the Play item plays it from the cache.
        chooseFromContextMenu(episode, R.string.audio_context_menu_play);
        assertTrue(audioService.isPlayingCachedFile());

        chooseFromContextMenu(episode, R.string.audio_context_menu_delete);
        assertEquals(string(R.string.status_deleted), text(episode, R.id.status_text));
        assertEquals(string(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(cacheService.hasFile(uri));
        assertFalse(file.exists());
        // After the delete, a toast confirms it and the URI's cache status is back to READY.
        assertEquals(CacheItem.CacheStatus.READY, cacheService.getStatus(uri));
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackRewindsStopsAndOpensSettings() throws Exception {
        Podcast27135 list = openList();
        Podcast27135_Episode first = openEpisode(list, 0);
        // The first episode streams for three seconds before the third episode is opened.
        first.findViewById(R.id.play).performClick();
        run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Podcast27135_Episode episode = openEpisode(list, 2);
        assertEquals("3 of 3", text(episode, R.id.track_text));
        // shareEnabled is off: no share item
        assertNull(optionsItem(episode, R.id.share));
        MenuItem gotoCurrent = optionsItem(episode, R.id.goto_current_track);
        // Shown while the screen is on track 3 and track 1 is playing. Choosing it moves the
        // screen to the playing track and its streaming status.
        assertTrue(gotoCurrent.isVisible());
        episode.onOptionsItemSelected(gotoCurrent);
        assertEquals("1 of 3", text(episode, R.id.track_text));
        assertEquals(string(R.string.status_streaming), text(episode, R.id.status_text));

        episode.onOptionsItemSelected(optionsItem(episode, R.id.rewind));
        run();
        // The rewind item brings the playback position below 1000.
        assertTrue(audioService.getCurrentPosition() < 1000);
        episode.onOptionsItemSelected(optionsItem(episode, R.id.stop));
        run();
        assertTrue(audioService.isStopped());

        episode.onOptionsItemSelected(optionsItem(episode, R.id.preferences));
        // The preferences item opens PodcastPreferences from both the episode screen and the list
        // screen.
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        list.onOptionsItemSelected(optionsItem(list, R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
