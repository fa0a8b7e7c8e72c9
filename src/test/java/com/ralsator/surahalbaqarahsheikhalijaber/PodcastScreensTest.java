package com.ralsator.surahalbaqarahsheikhalijaber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The podcast screens as a user runs them, from the list over the feed on the local host. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {

    @ClassRule
    public static LocalHost host = new LocalHost();

    private Application app;
    private ShadowApplication shadowApp;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private final Map<Class<? extends Service>, Service> intentServices = new HashMap<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.ralsator.surahalbaqarahsheikhalijaber.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /**
     * Runs posted work and the services the app starts, as the system would: each started intent
     * reaches its service's onStartCommand, then the intent services' worker threads run.
     */
    private void run() throws Exception {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> started = new ArrayList<>();
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; )
                started.add(intent);
            if (started.isEmpty())
                return;
            for (Intent intent : started) {
                Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = serviceClass == AudioService.class ? audioService
                        : serviceClass == AudioCacheService.class ? cacheService
                        : intentServices.computeIfAbsent(serviceClass, this::createIntentService);
                service.onStartCommand(intent, 0, 1);
            }
            for (Service service : intentServices.values())
                shadowOf(workerLooper(service)).idle();
        }
    }

    private Service createIntentService(Class<? extends Service> serviceClass) {
        Service service = Robolectric.buildService(serviceClass).create().get();
        shadowOf(workerLooper(service)).pause();
        return service;
    }

    private static Looper workerLooper(Service service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    private Podcast27135 openList() throws Exception {
        Podcast27135 list = Robolectric.buildActivity(Podcast27135.class).setup().get();
        run();
        return list;
    }

    private Podcast27135_Episode openEpisode(Podcast27135 list, int position) throws Exception {
        ListView listView = list.findViewById(R.id.episode_list);
        listView.performItemClick(null, position, position);
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast27135_Episode episode = Robolectric.buildActivity(Podcast27135_Episode.class, intent).setup().get();
        run();
        return episode;
    }

    private String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheFeedsEpisodesAndShowsOne() throws Exception {
        Podcast27135 list = openList();
        ListView listView = list.findViewById(R.id.episode_list);
        assertEquals(3, listView.getAdapter().getCount());
        assertEquals("Episode 2: The Believers", listView.getAdapter().getItem(1));

        Podcast27135_Episode episode = openEpisode(list, 1);
        assertEquals("Episode 2: The Believers", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("Verses 6 to 20.", text(episode, R.id.description_text));
        assertTrue(text(episode, R.id.date_text), text(episode, R.id.date_text).contains("2024"));
    }

    @Test
    public void playsAndPausesAStreamedEpisode() throws Exception {
        Podcast27135_Episode episode = openEpisode(openList(), 0);
        episode.findViewById(R.id.play).performClick();
        run();
        System.out.println("STATUS1 " + text(episode, R.id.status_text) + " " + audioService.getState() + " " + text(episode, R.id.time_total));
        assertTrue(audioService.isPlaying());
        assertEquals("http://localhost:8931/episode_1.wav", audioService.getCurrentItem().uri);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        episode.findViewById(R.id.pause).performClick();
        run();
        System.out.println("STATUS2 " + text(episode, R.id.status_text) + " " + audioService.getState());
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }
}
