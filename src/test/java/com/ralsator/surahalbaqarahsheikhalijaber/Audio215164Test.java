/*
 * Robolectric tests that drive the Audio215164 screen as a user would, through its buttons,
 * toolbar menu, row taps and row context menus, and check the AudioService it binds to, the
 * dialogs and toasts it shows, and the files and settings it writes. open() routes AsyncTask work
 * to a paused executor, so info tasks run only when a test calls background.runAll(), then starts
 * the host, the screen and the service through RunApp; close() stops LocalHost. Each action helper
 * ends with RunApp.settle() before the test reads any state. Expected titles, counts and sizes
 * come from the bundled playlist and the tracks at LocalHost.URL.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio215164Test {

    /**
     * Paused, so a task's doInBackground waits for background.runAll(); trackInfoErrors relies on
     * this to cancel the progress dialog before its task runs.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private ActivityController<Audio215164> controller;
    private Audio215164 screen;
    private AudioService player;

    @Before
    public void open() throws Exception {
        // Set before the screen opens, so every task the screen starts, from its first, goes to
        // the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        RunApp.startHost();
        controller = RunApp.open(Audio215164.class);
        screen = controller.get();
        player = RunApp.service(AudioService.class);
    }

    @After
    public void close() {
        LocalHost.stop();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        RunApp.settle();
    }

    /**
     * Runs the toolbar item's action as a tap does, without opening the overflow menu.
     */
    private void menu(int id) throws Exception {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        RunApp.settle();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    /**
     * RecyclerView lays out only the rows in view, so the list scrolls to the row and the main
     * looper runs the layout before findViewByPosition; without this a far row would be null.
     */
    private View row(int index) {
        list().scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        return list().getLayoutManager().findViewByPosition(index);
    }

    private void play(int index) throws Exception {
        row(index).performClick();
        RunApp.settle();
    }

    /** Builds the row's context menu as a long press does and picks the entry with this title, as the window does. */
    private void contextMenu(int index, int titleId) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        // Matching by shown title means the test doesn't depend on the item ids the screen gives
        // its context menu entries.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(screen.getString(titleId))) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        RunApp.settle();
    }

    /** Answers the screen's storage permission request as the system does. */
    private void answerStoragePermission(int result) throws Exception {
        // The request shows as the activity the screen started for result; replying to that intent
        // with the permission names and results, as the system's permission screen does, completes
        // the request.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        RunApp.settle();
    }

    /**
     * which is a DialogInterface button constant, such as BUTTON_POSITIVE.
     */
    private void button(int which) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        RunApp.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Checks the view's own visibility, not its parents', which is what the paused time's blinking
     * toggles; text(Dialog, int) uses isShown instead.
     */
    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Each call takes the next started activity, so a test that shares twice reads the intents in
     * order.
     */
    private String sharedText() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Right after opening, the list holds seven tracks: rows 0 to 3 are titled from the string
     * array, and item 4 is the feed's first episode; nothing is picked, so the bar is off.
     */
    @Test
    public void listsTheTracksWithIdleControls() {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        String[] titles = screen.getResources().getStringArray(R.array.Audio215164_track_titles);
        assertEquals(7, adapter.getItemCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        assertEquals("Episode 1: The Opening Verses", adapter.getItem(4).title);
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void playsFromARowAndFromThePlayButton() throws Exception {
        // with no track picked yet, play starts the first
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals("Verses 1 to 20", player.getCurrentItem().title);
        // A row tap plays that row and moves the current marker to it.
        play(1);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals("Verses 21 to 39", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(row(1).findViewById(R.id.track_row_current).isShown());
        assertFalse(row(0).findViewById(R.id.track_row_current).isShown());
        // After a stop, play resumes the last picked track rather than the first.
        click(R.id.stop);
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals("Verses 21 to 39", player.getCurrentItem().title);
    }

    @Test
    public void pausesAndStopsFromTheButtonsAndTheMenu() throws Exception {
        play(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        assertTrue(shown(R.id.play));
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        // A stop leaves an empty title, unlike the "No track" shown before anything was picked.
        assertEquals("", text(R.id.track_title));
        play(2);
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        // A stop from the menu also resets the elapsed time.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void playsTheTrackItIsStartedForOnceNotAgainWhenRecreated() throws Exception {
        controller.pause().stop().destroy();
        // The AutoPlayTrack extra makes the new screen play track 1.
        controller = Robolectric.buildActivity(Audio215164.class, new Intent(screen, Audio215164.class).putExtra("AutoPlayTrack", 1)).setup();
        RunApp.settle();
        assertEquals("Verses 21 to 39", player.getCurrentItem().title);
        // screen is reassigned so click() reaches the new activity.
        screen = controller.get();
        click(R.id.stop);
        // recreate() keeps the launch intent with its AutoPlayTrack extra, and the test expects
        // the extra to be acted on once only, so the player stays stopped.
        controller.recreate();
        RunApp.settle();
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
    }

    @Test
    public void nextAndPreviousMoveThroughTheTracksPlayingOrNot() throws Exception {
        // Next with nothing picked starts the first track; from track 1 it goes to 2, and two
        // prevs from there reach 0 while playback goes on.
        click(R.id.next);
        assertEquals("Verses 1 to 20", player.getCurrentItem().title);
        play(1);
        click(R.id.next);
        assertEquals("Verses 40 to 74", player.getCurrentItem().title);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Verses 1 to 20", player.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
    }

    @Test
    public void seeksWithTheBarAndBlinksTheTimeWhilePaused() throws Exception {
        play(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The bar's range is the track's length in milliseconds, which formatMillis shows as 1:30.
        assertEquals(RunApp.TRACK_MILLIS, bar.getMax());
        assertEquals("1:30", text(R.id.time_total));
        // Called with fromUser true, as a drag would, so the screen seeks the player to 30,000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30_000, true);
        RunApp.settle();
        assertEquals(30, player.getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:31", text(R.id.time_current));
        click(R.id.pause);
        // While paused, the elapsed time blinks: hidden after 500 ms, shown again 500 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shown(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuOutliveARestart() throws Exception {
        // Each indicator tap shows a toast; from the start state repeat goes to one track, then to
        // all tracks.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // The menu sets the modes directly, and after the screen is destroyed and opened again its
        // checked items and the playlist's repeat mode still show them.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        controller.pause().stop().destroy();
        RunApp.settle();
        screen = RunApp.open(Audio215164.class).get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
    }

    /**
     * Picks the info entry, runs the queued info task, then lets its result reach the main thread,
     * and returns the dialog shown last.
     */
    private Dialog trackInfo(int index) throws Exception {
        contextMenu(index, R.string.audio_context_menu_track_info);
        background.runAll();
        RunApp.settle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * null for a view that isn't shown, so assertNull checks that a dialog section is hidden.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.isShown() ? view.getText().toString() : null;
    }

    @Test
    public void showsTrackInfoOfABundledARemoteAndALiveTrack() throws Exception {
        Dialog dialog = trackInfo(0);
        assertEquals("Verses 1 to 20", text(dialog, R.id.title_text));
        assertEquals("Bundled recitation, part 1.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        dialog.dismiss();
        // The retriever shadow gives this artist for the remote track's uri, which StreamInfoTask
        // reads; the title stays the list's because TrackInfoCallback fills only an empty one.
        ShadowMediaMetadataRetriever.addMetadata(LocalHost.URL + "recitation_3.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ali Jaber");
        // Robolectric prepares a managed dialog only when it creates it: the fields hold what it shows
        trackInfo(2);
        assertEquals("Verses 40 to 74", screen.trackInfoTitle);
        // The share text carries the artist, so the tags read for the dialog stay on the item.
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Verses 40 to 74 (Ali Jaber) " + LocalHost.URL + "recitation_3.wav", sharedText());
        trackInfo(3);
        // In ShoutcastMetadata's field order, the expected text implies a status line beginning
        // 3,1,12,100,2,128, with the song title shown under the track title.
        assertEquals("Live Recitation\n\nSurah Al-Baqarah - Live Recitation", screen.trackInfoTitle);
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 12\nMax listeners: 100\nBitrate: 128 kbps",
                screen.trackInfoShoutcast);
    }

    @Test
    public void trackInfoErrors() throws Exception {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        // A bundled track whose file isn't there is refused before any task starts, with a toast
        // naming the uri, and no pending item is left.
        adapter.getItem(0).uri = "missing.wav";
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("The track's file missing.wav is missing", ShadowToast.getTextOfLatestToast());
        assertNull(screen.pendingInfoItem);
        // Opening the progress dialog with no pending item ends in a toast.
        screen.showDialog(Audio215164.DIALOG_GETTING_TRACK_INFO);
        RunApp.settle();
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        contextMenu(1, R.string.audio_context_menu_track_info);
        // The dialog is cancelled before the paused task runs, so its later result must not open
        // the info dialog.
        ShadowDialog.getLatestDialog().cancel();
        background.runAll();
        RunApp.settle();
        assertFalse(screen.showingTrackInfo);
        // A live uri whose /7.html can't be fetched gives an empty status text and is recorded in
        // lastBad7Html.
        adapter.getItem(3).uri = "http://localhost:1/live";
        trackInfo(3);
        assertEquals("", screen.trackInfoShoutcast);
        assertEquals("http://localhost:1/live", screen.lastBad7Html);
    }

    @Test
    public void setsTheRingtoneAfterThePermissionStepsAndTheOtherSounds() throws Exception {
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // With writing system settings refused, the ringtone entry first asks, through a dialog,
        // whether to open that setting.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        button(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        contextMenu(0, R.string.audio_context_menu_ringtone);
        button(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Coming back from the settings screen with the setting now allowed leads straight to the
        // storage permission request; a denial writes no file.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "recitation_1.wav");
        assertFalse(ringtone.exists());
        // With write settings already allowed, the entry goes straight to the storage request.
        contextMenu(0, R.string.audio_context_menu_ringtone);
        // The grant is made before the answer so the screen's own permission check agrees with it.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        // The whole 2044-byte bundled file is copied, and the default ringtone's media store entry
        // reports the type guessed from .wav.
        assertEquals(2044, ringtone.length());
        assertEquals("audio/x-wav", screen.getContentResolver().getType(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE)));
        // The notification sound goes to Notifications under the second track's file name.
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "recitation_2.wav").exists());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        // The live stream is refused with a toast before any copy.
        contextMenu(3, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as a sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu() throws Exception {
        // With nothing playing, the share names only the surah; a playing remote track adds its
        // uri, while the bundled track's share has none.
        menu(R.id.share);
        assertEquals("Listening to Surah Al-Baqarah", sharedText());
        play(2);
        menu(R.id.share);
        assertEquals("Listening to Verses 40 to 74 " + LocalHost.URL + "recitation_3.wav", sharedText());
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Verses 1 to 20", sharedText());
    }

    @Test
    public void expandsTheFeedWhenNotLoadedRefreshesFromTheMenuSavesOnStopAndLoads() throws Exception {
        // With no saved playlist, opening the screen sends the EXPAND action.
        assertTrue(RunApp.delivered.contains(Audio215164_PlaylistManager.getActionPrefix() + "action.EXPAND"));
        play(2);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // The refresh item's action view stays expanded until the refresh ends.
        assertTrue(refresh.isActionViewExpanded());
        RunApp.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(7, list().getAdapter().getItemCount());
        // the track playing stays current in the new list
        assertTrue(row(2).findViewById(R.id.track_row_current).isShown());
        // Next after the refresh goes from 2 to 3, so the current index survived the new list.
        click(R.id.next);
        assertEquals(3, player.currentTrack);
        // the feed's entry gives its episodes after the bundled, remote and live tracks
        Playlist expanded = Audio215164_PlaylistManager.getCurrentPlaylist();
        List<String> uris = new ArrayList<>();
        for (AudioItem item : expanded.items) {
            uris.add(item.uri);
        }
        assertEquals(asList("recitation_1.wav", "recitation_2.wav", LocalHost.URL + "recitation_3.wav", LocalHost.URL + "live",
                LocalHost.URL + "episode_1.wav", LocalHost.URL + "episode_2.wav", LocalHost.URL + "episode_3.wav"), uris);
        assertTrue(expanded.getItem(0).isAsset() && expanded.getItem(3).isLiveStream());
        AudioItem episode = expanded.getItem(5);
        assertEquals("Episode 2: The Believers", episode.title);
        assertEquals("Verses 6 to 20.", episode.description);
        assertEquals("Mon, 08 Jan 2024 08:00:00 GMT", episode.publishDate);
        // Durations are in seconds: 3723 is the 1:02:03 of the formatMillis example.
        assertEquals(asList(65, 3723, 95), asList(expanded.getItem(4).duration, episode.duration, expanded.getItem(6).duration));
        File saved = screen.getFileStreamPath("Audio215164_playlist.json");
        // saved after expanding
        assertTrue(saved.exists());
        // The copy is deleted so the check that follows proves the stop wrote it again.
        saved.delete();
        controller.pause().stop();
        RunApp.settle();
        assertTrue(saved.exists());
        controller.destroy();
        RunApp.delivered.clear();
        // The second open finds the saved playlist and sends no EXPAND.
        screen = RunApp.open(Audio215164.class).get();
        assertEquals(7, list().getAdapter().getItemCount());
        assertFalse(RunApp.delivered.contains(Audio215164_PlaylistManager.getActionPrefix() + "action.EXPAND"));
        // the saved copy keeps the tracks with their folder, dates and durations
        Playlist loaded = Audio215164_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is a different object with the same content as the expanded one.
        assertTrue(loaded != expanded && loaded.isEqualTo(expanded));
        assertEquals("Audio215164/playlist_0", loaded.audioFolder);
        assertEquals(episode.publishDate, loaded.getItem(5).publishDate);
        assertEquals(3723, loaded.getItem(5).duration);
    }

    @Test
    public void aRefreshTheScreenLeavesBeforeItEndsStillReachesThePlayer() throws Exception {
        play(2);
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        controller.pause().stop();
        RunApp.settle();
        assertSame(Audio215164_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
        assertEquals("Verses 40 to 74", player.getCurrentItem().title);
    }
}
