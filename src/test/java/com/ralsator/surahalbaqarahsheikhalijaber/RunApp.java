package com.ralsator.surahalbaqarahsheikhalijaber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: opens a launcher screen as a device would, with this class playing the host's part
 * only (the remote host stubs/www served, the device's media store by its stand-in, the services the
 * app starts or binds created and run, every started intent delivered to its service's
 * onStartCommand, MediaPlayer given a duration for every data source), then prints what the
 * screen shows and saves a PNG of it under target/. Run it with
 * {@code mvn -q -o test -Dtest=RunApp -Dscreen=Audio215164} (or -Dscreen=Podcast27135).
 * The tests of the screens start from the same host through its static methods.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    /** The length MediaPlayer reports for every track. */
    static final int TRACK_MILLIS = 90_000;

    /**
     * Holds one instance per service class, in creation order. settle idles the IntentService
     * workers in this order, and startHost empties the map so no instance outlives a start.
     */
    private static final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * startHost never resets this, so start ids keep rising across settles and starts and stay
     * distinct for the whole JVM.
     */
    private static int startId;
    /** The actions of the intents delivered to the services, in order. */
    static final List<String> delivered = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // The name is looked up in this class's package. A missing class or one that is not an
        // Activity fails in forName or asSubclass before anything is drawn.
        String screen = System.getProperty("screen", "Audio215164");
        startHost();
        try {
            Activity activity = open(Class.forName(getClass().getPackage().getName() + "." + screen)
                    .asSubclass(Activity.class)).get();
            System.out.println("== " + screen);
            System.out.print(describe(activity.getWindow().getDecorView()));
            File png = new File("target", screen + ".png");
            savePng(activity.getWindow().getDecorView(), png);
            System.out.println("== saved " + png.getAbsolutePath());
        } finally {
            // Runs even when the screen fails to open, so the served host is always stopped.
            LocalHost.stop();
        }
    }

    /**
     * The host's part: the remote host served, a mounted shared storage, MediaPlayer durations, the
     * device's media store (its stand-in), the services to bind.
     */
    static void startHost() throws Exception {
        services.clear();
        delivered.clear();
        // a new process: no receivers left from the screens of an earlier start, no cache maps
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Both fields are set by name through reflection. If either is renamed, setStaticField
        // throws and every start fails.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        LocalHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source, whatever its path, reports 90 000 ms with no preparation delay, which
        // the second argument of 0 gives.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        // Every bind gets AudioService's binder, except a bind with the cache service's START
        // intent, which gets AudioCacheService's
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
        // Calling service() here creates both services and runs their onCreate before the screen
        // binds, so a later started intent reaches the same instance that served the bind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.ralsator.surahalbaqarahsheikhalijaber.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
    }

    /** Creates, starts and shows the screen, then lets the app settle. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        // setup runs the activity through create, start, resume and visible. settle then delivers
        // the intents the screen started in those callbacks.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        settle();
        return controller;
    }

    /** The one instance of a service, created on first use as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // onCreate runs only here, once per class per start. Binds and every delivered intent
            // then share this instance.
            service = Robolectric.buildService(serviceClass).create().get();
            // Pausing holds the work the service queues until settle idles the looper, so it runs
            // after the whole round is delivered.
            if (service instanceof IntentService) {
                // its worker thread runs what onStartCommand queues when settle idles it
                shadowOf(workerLooper(service)).pause();
            }
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Runs posted work and delivers every started intent to its service's onStartCommand, as the
     * system does; an IntentService queues it for its own worker thread, whose looper this runs
     * until it is idle. Repeats, at most 50 rounds, until no intent is left.
     */
    static void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> started = new ArrayList<>();
            // getNextStartedService removes each intent it returns. Draining the queue first means
            // an intent started during this round's onStartCommand calls waits for the next round.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(intent);
            }
            // For example, round 1 delivers START and its handler starts another intent, round 2
            // delivers that one, and round 3 finds none and returns. After 50 rounds the loop ends
            // without returning early, and anything still queued is left undelivered.
            if (started.isEmpty()) {
                return;
            }
            for (Intent intent : started) {
                delivered.add(intent.getAction());
                // The intent must name its component explicitly, because the service class comes
                // from getComponent.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            }
            // The workers are idled only after all intents of the round are delivered, so each
            // worker handles its queue in delivery order.
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    shadowOf(workerLooper(service)).idle();
                }
            }
        }
    }

    private static Looper workerLooper(Service service) {
        // Reads IntentService's private mServiceLooper through reflection. The field is set in
        // onCreate, which service() has already run.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** The visible texts and button labels of a view tree, one a line, in screen order. */
    static String describe(View view) {
        StringBuilder text = new StringBuilder();
        describe(view, text);
        return text.toString();
    }

    private static void describe(View view, StringBuilder text) {
        // An INVISIBLE or GONE view hides its whole subtree, not just its own text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button extends TextView, so labels come through this branch. Empty text adds no line. An
        // image button is written as its content description in brackets, and only when it is
        // clickable.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && view.isClickable() && view.getContentDescription() != null) {
            text.append('[').append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth first in child index order.
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), text);
            }
        }
    }

    static void savePng(View view, File file) throws Exception {
        // The size comes from the last layout. A view that has not been laid out has a width of 0,
        // and createBitmap then throws IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target/ when it is missing. PNG is lossless and ignores the quality of 100.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
