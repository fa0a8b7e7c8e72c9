/*
 * Plays playlists through AudioService the way a screen does: it binds with player type 2, sends
 * start commands straight to onStartCommand, and reads the local broadcasts back as short strings.
 * Playback is simulated by Robolectric's ShadowMediaPlayer. Each track URI gets a 5000 ms
 * duration, and advancing the main looper clock moves the player position and ends tracks. The
 * tests cover transport controls, repeat modes, playing from a registered cache map, error
 * skipping, and playlists that arrive later through the static onPlaylistLoaded and
 * onPlaylistExpanded. The local broadcast manager and the cache registry are static, so both are
 * reset after each test.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.ralsator.surahalbaqarahsheikhalijaber.";
    private static final int DURATION = 5000;

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private AudioService service;

    @Before
    public void bindAsTheEpisodeScreenDoes() {
        Intent start = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
        start.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The instance reached through the binder is the one under test, so every call goes to the
        // same object the binder hands to a bound screen.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).service.get();

        IntentFilter filter = new IntentFilter();
        for (String name : asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR")) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    // The broadcast manager, with its receivers, and the cache-map registry are static.
    @After
    public void forgetStaticState() {
        // Nulling the singleton through reflection gives the next test a new manager, so receivers
        // registered here no longer collect into this test's list.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private static String uri(int track) {
        // These URIs are never fetched: ShadowMediaPlayer answers from the media info or exception
        // registered for each data source.
        return "http://localhost:8000/track" + track + ".mp3";
    }

    // remote tracks, each with a duration for MediaPlayer
    private static Playlist playlist(String id, int... tracks) {
        Playlist playlist = new Playlist(id, "Test");
        for (int track : tracks) {
            playlist.items.add(new AudioItem(AudioItem.Type.REMOTE, uri(track), "Title " + track));
            // MediaInfo(DURATION, 0) sets a 5000 ms duration and no preparation delay, so
            // preparing completes as soon as the looper runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(track)), new MediaInfo(DURATION, 0));
        }
        return playlist;
    }

    private void send(String action, int track) {
        Intent intent = new Intent(PREFIX + "audio.action." + action, null, app, AudioService.class);
        // A negative track sends the action without track or player-type extras, as PAUSE, NEXT,
        // PREVIOUS and STOP are sent.
        if (track >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", track);
            intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling for zero time runs whatever the command posted, such as the preparation, without
        // moving the clock.
        idle(0);
    }

    private static void idle(int millis) {
        // Moving the clock is what advances the simulated player, so idle(1000) while playing
        // moves the position by 1000 ms and idle(DURATION) ends a track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // the broadcasts received since the last call, as a screen reads them
    private List<String> broadcasts() {
        List<String> result = new ArrayList<>();
        for (Intent intent : received) {
            String name = intent.getAction().substring((PREFIX + "broadcast.").length());
            String value;
            if (name.equals("STATE_CHANGED")) {
                AudioItem item = intent.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM");
                // A STATE_CHANGED entry reads as state, player type and the current item's title,
                // e.g. "Playing 2 Title 0".
                value = intent.getStringExtra(PREFIX + "extra.STATE") + " "
                        + intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", -1) + " " + item.title;
            } else if (name.equals("NOW_PLAYING_TEXT_CHANGED")) {
                value = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
            } else if (name.equals("POSITION_CHANGED")) {
                value = intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1) + " " + intent.getStringExtra(PREFIX + "extra.FILE");
            } else if (name.equals("TRACK_CHANGED")) {
                value = String.valueOf(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
            } else {
                value = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
            }
            result.add(name + " " + value);
        }
        // Clearing makes each call return only what arrived since the previous one.
        received.clear();
        return result;
    }

    @Test
    public void playPauseResumeNextPreviousAndStopAsAScreenSeesThem() {
        service.setPlaylist(playlist("Podcast27135_Episode/feed", 0, 1, 2));

        send("PLAY", 0);
        assertEquals(asList("TRACK_CHANGED 0", "NOW_PLAYING_TEXT_CHANGED Title 0",
                "STATE_CHANGED Preparing 2 Title 0", "STATE_CHANGED Playing 2 Title 0"), broadcasts());
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(DURATION, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Title 0", shadowOf(notification).getContentText());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap intent opens the class named by the part of the playlist id before the slash:
        // "Podcast27135_Episode/feed" gives PREFIX + "Podcast27135_Episode".
        assertEquals(PREFIX + "Podcast27135_Episode", tap.getComponent().getClassName());

        idle(1000);
        send("PAUSE", -1);
        assertEquals(asList("STATE_CHANGED Paused 2 Title 0", "POSITION_CHANGED 1000 " + uri(0)), broadcasts());
        // A further 1000 ms while paused does not move the position; resuming reports only the
        // state change and continues from 1000.
        idle(1000);
        send("PLAY", 0);
        assertEquals(asList("STATE_CHANGED Playing 2 Title 0"), broadcasts());
        assertEquals(1000, service.getCurrentPosition());

        send("NEXT", -1);
        assertEquals(asList("TRACK_CHANGED 1", "NOW_PLAYING_TEXT_CHANGED Title 1",
                "STATE_CHANGED Preparing 2 Title 1", "STATE_CHANGED Playing 2 Title 1"), broadcasts());
        send("PREVIOUS", -1);
        assertEquals(0, service.currentTrack);
        assertTrue(service.isPlaying());
        // This discards the broadcasts from PREVIOUS, so STOP's broadcasts are checked on their
        // own.
        broadcasts();

        send("STOP", -1);
        // STOP reports position 0 for the file before Stopped, and the service then returns -1 as
        // its position.
        assertEquals(asList("POSITION_CHANGED 0 " + uri(0), "STATE_CHANGED Stopped 2 Title 0"), broadcasts());
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playerState);
    }

    @Test
    public void aFinishedTrackNextAndPreviousMoveByTheRepeatMode() {
        service.setPlaylist(playlist("Podcast27135_Episode/feed", 0, 1));

        // OFF: on to the next track, and past the last one playback stops
        send("PLAY", 0);
        // nothing before the first track
        send("PREVIOUS", -1);
        assertEquals(0, service.currentTrack);
        // One track's duration ends track 0, and with the default repeat mode playback moves on to
        // track 1.
        idle(DURATION);
        assertEquals(1, service.currentTrack);
        assertTrue(service.isPlaying());
        // nothing after the last
        send("NEXT", -1);
        assertEquals(1, service.currentTrack);
        idle(DURATION);
        assertTrue(service.isStopped());

        // ALL_TRACKS: past the last track the first one plays
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 1 is the last one, so when it finishes, ALL_TRACKS wraps playback to track 0.
        send("PLAY", 1);
        idle(DURATION);
        assertEquals(0, service.currentTrack);
        assertTrue(service.isPlaying());
        // and before the first the last
        send("PREVIOUS", -1);
        assertEquals(1, service.currentTrack);
        // This returns playback to track 0, so the ONE_TRACK check below repeats track 0.
        send("NEXT", -1);

        // ONE_TRACK: the finished track plays again from the start
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        broadcasts();
        idle(DURATION);
        // Replaying the same index sends no TRACK_CHANGED, only the text and state changes of a
        // fresh start.
        assertEquals(asList("NOW_PLAYING_TEXT_CHANGED Title 0", "STATE_CHANGED Preparing 2 Title 0",
                "STATE_CHANGED Playing 2 Title 0"), broadcasts());
        assertEquals(0, service.currentTrack);
        assertEquals(0, service.getCurrentPosition());
        // NEXT moves on all the same
        send("NEXT", -1);
        assertEquals(1, service.currentTrack);
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCacheInsteadOfTheStream() throws IOException {
        service.setPlaylist(playlist("Podcast27135_Episode/feed", 0, 1));
        // Both entries have a file name; only track 0's download has finished.
        AudioCacheMap cache = new AudioCacheMap(16, null);
        // Storing each entry's own temp path gives both entries a file name. Only track 0 then
        // gets progress, a lock and a file on disk.
        cache.setTempPath(uri(0), cache.getTempPath(uri(0)));
        cache.setTempPath(uri(1), cache.getTempPath(uri(1)));
        cache.setProgress(uri(0), 1200);
        cache.setLocked(uri(0), true);
        File downloaded = new File(cache.getFilePath(uri(0)));
        downloaded.getParentFile().mkdirs();
        // An empty file is enough: ShadowMediaPlayer plays it from the media info registered for
        // its path.
        assertTrue(downloaded.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(downloaded.getPath()), new MediaInfo(DURATION, 0));
        // Opening the stream URI throws, so if the service streamed track 0 instead of using the
        // file, playback would fail.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri(0)), new IOException("no network"));
        // The service finds the cache through this registry name, so the map never has to be
        // written to disk.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);

        // with resume playback on, the cached position is where it starts
        service.setResumePlayback(true);
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingCachedFile());
        assertFalse(service.isStreaming());
        // With resume on, the cached progress of 1200 becomes the start position.
        assertEquals(1200, service.getCurrentPosition());

        // a download still in progress is not played: the track streams
        send("NEXT", -1);
        assertTrue(service.isPlaying());
        // Track 1 has a file name but no finished download, so the service opens its remote URI,
        // which has media info from playlist().
        assertTrue(service.isStreaming());
        assertFalse(service.isPlayingCachedFile());
    }

    @Test
    public void unplayableTracksAreReportedAsErrorAndSkippedUntilAllHaveFailed() {
        service.setPlaylist(playlist("Podcast27135_Episode/feed", 0, 1));
        // track 0 cannot be opened, track 1 fails while playing
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri(0)), new IOException("unplayable"));
        MediaInfo failing = new MediaInfo(DURATION, 0);
        // Track 1 opens normally and then reports MEDIA_ERROR_UNKNOWN 500 ms into playback.
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(1)), failing);

        send("PLAY", 0);
        // Track 0 fails to open. The service broadcasts the error, counts it, and moves straight
        // on to track 1, which plays.
        assertTrue(broadcasts().contains("ERROR Error: Title 0"));
        assertEquals(1, service.errorCount);
        assertEquals(1, service.currentTrack);
        assertTrue(service.isPlaying());

        idle(500);
        List<String> broadcasts = broadcasts();
        assertEquals("ERROR Error: Title 1", broadcasts.get(0));
        // After both tracks have failed, the error count is 2 and the last broadcast is Stopped on
        // track 1.
        assertEquals("STATE_CHANGED Stopped 2 Title 1", broadcasts.get(broadcasts.size() - 1));
        assertEquals(2, service.errorCount);
    }

    @Test
    public void aPlayForAnUnheldPlaylistLoadsItThenPlaysTheTitledTrackAndLaterCopiesAreAdopted() {
        Intent load = new Intent("LOAD").setClassName(app, "LoadingManager");
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 0);
        play.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        // The service does not yet hold a playlist with this id. It therefore sends the load
        // intent and stays stopped rather than playing.
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio215164/playlist_0");
        play.putExtra(PREFIX + "extra.TITLE", "Title 2");
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        assertEquals("LOAD", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // the manager loads it: the track of that title plays, though the list has changed
        Playlist loaded = playlist("Audio215164/playlist_0", 1, 2);
        // The loaded list has tracks 1 and 2, so "Title 2" is at index 1. The track is chosen by
        // the title extra, not by index 0, and plays with the player type 0 from the intent.
        AudioService.onPlaylistLoaded(loaded);
        idle(0);
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, service.currentTrack);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlayerType());

        // a fresh copy of the playing playlist takes its place on the same track
        Playlist copy = playlist("Audio215164/playlist_0", 2, 1, 0);
        // The copy has the same id, with tracks 2, 1 and 0. The service adopts it and moves to the
        // playing track's new index, 0, and the copy takes over the Playing state.
        AudioService.onPlaylistExpanded(copy);
        idle(0);
        assertSame(copy, service.getPlaylist());
        assertEquals(0, copy.getCurrentIndex());
        assertEquals(0, service.currentTrack);
        assertEquals(AudioService.PlaybackState.Playing, copy.playerState);
        // another playlist is left alone
        AudioService.onPlaylistLoaded(playlist("Podcast27135_Episode/feed", 2));
        idle(0);
        assertSame(copy, service.getPlaylist());
    }
}
