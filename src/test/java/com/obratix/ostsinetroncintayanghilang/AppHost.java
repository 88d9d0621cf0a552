/*
 * A test helper that each test creates first. Its constructor resets static state, gives every
 * media source a fixed duration and registers binders for AudioService and AudioCacheService.
 * service() creates each service once per host and returns that same instance afterwards, so
 * bindings, started commands and assertions all see one object. run() then drains the queue of
 * started services and idles the main looper between steps.
 */
package com.obratix.ostsinetroncintayanghilang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Does under Robolectric what Android itself does for the app, and no more: it binds the services
 * that the screens bind, runs the services that the app starts (an IntentService's work on its own
 * worker thread), and gives every MediaPlayer data source the length of a short track. Made anew for
 * each test, it clears what a new process would not hold.
 */
final class AppHost {
    /**
     * Every MediaPlayer data source reports this duration, two seconds, so tests can rely on how
     * long a track lasts.
     */
    static final int TRACK_MILLIS = 2000;
    private static final String ACTION = "com.obratix.ostsinetroncintayanghilang.audio.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    AppHost() throws Exception {
        // Each test is a new process: no receivers of an earlier test's services, no playlist handed over.
        final Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Audio317385_PlaylistManager.setCurrentPlaylist(null);
        Audio317387_PlaylistManager.setCurrentPlaylist(null);
        // Each source gets TRACK_MILLIS of duration and a preparation delay of 0 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bind(AudioService.class, ACTION + "START", ACTION + "PLAY");
        bind(AudioCacheService.class, "com.obratix.ostsinetroncintayanghilang.AudioCache.action.START");
    }

    <T extends Service> T service(final Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            // create() runs onCreate once, and the controller is kept so that later calls return
            // the same service.
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return type.cast(controller.get());
    }

    /** Robolectric matches a bind by its intent's action too: the screens bind with START, or PLAY from playTrack. */
    private void bind(final Class<? extends Service> type, final String... actions) {
        for (final String action : actions) {
            final Intent intent = new Intent(action, null, app, type);
            // The binder comes from the instance that service() returns, so a bound screen and the
            // test share one service.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, type), service(type).onBind(intent));
        }
    }

    /**
     * Runs every service start that is waiting, and those they start in turn, then the main looper.
     * Robolectric lists the intents of bindService among the started ones: those with START are left out.
     */
    void run() throws Exception {
        ShadowLooper.idleMainLooper();
        // The main looper is idled after each start, so that start's posts and broadcasts are
        // delivered before the next intent is taken.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            if (intent.getAction() != null && intent.getAction().endsWith(".action.START")) {
                continue;
            }
            final Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // For an IntentService, onStartCommand only queues the intent on the service's own
                // looper. Idling that looper through the private field runs onHandleIntent before
                // run() continues.
                final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
        }
    }
}
