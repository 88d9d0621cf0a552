package com.obratix.ostsinetroncintayanghilang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;
import java.net.BindException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/**
 * The audio cache as the screens drive it: AudioCacheService started with their intents (or bound),
 * its IntentServices run on the test thread, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.obratix.ostsinetroncintayanghilang.";
    private static final String TRACK = "http://localhost:8317/files/remote_track.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The actions of the cache's DOWNLOADED, DELETED, ERROR, SAVED and LOADED broadcasts, in order. */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    /** Services left running would answer each other's broadcasts: tearDown destroys them. */
    private final List<ServiceController<AudioCacheService>> started = new ArrayList<>();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        try {
            server = StandInServer.start(8317, new File("stubs/server/media"));
        } catch (BindException e) {
            // A stand-in already serves the port (a launcher's or another test's): use that one.
        }
        // FileDeleteTask runs on the test thread; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The registry is static: start each test as a new process would, with none.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio317387_cache.dat", null);
        AudioCacheService.registerCacheMap("other.dat", null);
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + event);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : started) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (server != null) {
            server.stop();
        }
    }

    /** An AudioCacheService intent as the screens' context handlers build it. */
    private Intent command(final String action) {
        return new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private ServiceController<AudioCacheService> start(final Intent intent) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        started.add(controller);
        return controller;
    }

    private static AudioCacheService bind(final ServiceController<AudioCacheService> controller) {
        return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceReference.get();
    }

    /** Runs the next started IntentService's work on this thread, then delivers its broadcasts. */
    private String runNext() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(type, intent).create().get(), intent);
        ShadowLooper.idleMainLooper();
        return type.getSimpleName();
    }

    @Test
    public void downloadStoresTheFileWithNotificationAndAutoplayAndDeleteRemovesIt() throws Exception {
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class);
        ServiceController<AudioCacheService> controller = start(command("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", TRACK)
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)));
        AudioCacheService service = controller.get();
        assertEquals(app.getString(R.string.status_downloading), shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        assertEquals("FileDownloader", runNext());

        File file = new File(service.getCachedPath(TRACK));
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/media/remote_track.wav").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(TRACK).state);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());

        controller.withIntent(command("DELETE").putExtra(PREFIX + "extra.FROM_URI", TRACK)).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        assertFalse(file.exists());
        assertFalse(service.hasCachedFile(TRACK));
        assertEquals(Arrays.asList("DOWNLOADED", "DELETED"), broadcasts);
    }

    @Test
    public void downloadsOfAWebPageOrAMissingFileEndInError() throws Exception {
        ServiceController<AudioCacheService> controller = start(command("START"));
        AudioCacheService service = controller.get();
        for (String url : new String[] {"http://localhost:8317/html/x", "http://localhost:8317/files/missing.wav"}) {
            controller.withIntent(command("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url)).startCommand(0, 2);
            runNext();
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(new File(service.getCachedPath(url)).exists());
        }
        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts);
    }

    @Test
    public void cacheFilesAreSavedLoadedSwitchedAndMergedThroughTheBinder() throws Exception {
        ServiceController<AudioCacheService> controller = start(command("START"));
        AudioCacheService service = bind(controller);
        service.setItemPersisted(TRACK, true);
        service.setItemStatus(TRACK, CacheItem.CacheState.DOWNLOADED);
        controller.withIntent(command("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "Audio317387_cache.dat")).startCommand(0, 2);
        assertEquals("AudioCacheSaver", runNext());
        AudioCacheService.registerCacheMap("Audio317387_cache.dat", null);

        // As the screens do on binding: the shared file (not there yet) becomes current, then the
        // screen's own file is merged into it and deleted.
        service.switchCache("audio_cache.dat");
        assertEquals("AudioCacheLoader", runNext());
        assertFalse(service.containsItem(TRACK));
        service.loadAndMerge("Audio317387_cache.dat");
        runNext();
        assertTrue(service.getCacheItem(TRACK).persisted);
        assertFalse(app.getFileStreamPath("Audio317387_cache.dat").exists());

        // SAVE_CACHE with no FILENAME saves the current file. LOAD_CACHE reads it back, and the
        // loaded, persisted item wins over the current one un-persisted meanwhile.
        controller.withIntent(command("SAVE_CACHE")).startCommand(0, 3);
        runNext();
        service.setItemPersisted(TRACK, false);
        controller.withIntent(command("LOAD_CACHE")).startCommand(0, 4);
        assertEquals("AudioCacheLoader", runNext());
        assertTrue(service.getCacheItem(TRACK).persisted);
        assertEquals(Arrays.asList("SAVED", "ERROR", "LOADED", "SAVED", "LOADED"), broadcasts);
    }

    @Test
    public void aDownloadFinishingAfterASwitchIsMarkedInItsOwnCacheFile() throws Exception {
        AudioCacheService service = bind(start(command("START")));
        service.switchCache("audio_cache.dat");
        runNext();
        service.queueDownload(TRACK);
        service.switchCache("other.dat");
        assertEquals("FileDownloader", runNext());
        runNext();
        runNext();
        assertEquals("AudioCacheUpdater", runNext());
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("audio_cache.dat")).hasCachedFile(TRACK));
        assertFalse(service.containsItem(TRACK));
        assertEquals(Arrays.asList("ERROR", "SAVED", "ERROR", "DOWNLOADED"), broadcasts);
    }
}
