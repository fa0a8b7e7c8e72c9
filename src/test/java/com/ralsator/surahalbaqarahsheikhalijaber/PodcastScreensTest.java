package com.ralsator.surahalbaqarahsheikhalijaber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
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

import java.lang.reflect.Method;

/** The podcast screens as a user runs them, from the list over the feed on the local host. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {

    @ClassRule
    public static LocalHost host = new LocalHost();

    private Application app;
    private ShadowApplication shadowApp;
    private AudioService audioService;
    private AudioCacheService cacheService;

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

    /** Runs posted work and the services the app starts, as the system would. */
    private void run() throws Exception {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null)
                return;
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            if (serviceClass == AudioService.class)
                audioService.onStartCommand(intent, 0, 1);
            else if (serviceClass == AudioCacheService.class)
                cacheService.onStartCommand(intent, 0, 1);
            else {
                Service service = (Service) Robolectric.buildService(serviceClass.asSubclass(Service.class), intent).create().get();
                Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        }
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
}
