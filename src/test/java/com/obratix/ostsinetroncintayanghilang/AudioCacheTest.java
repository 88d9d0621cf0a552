/*
 * Robolectric tests that drive AudioCacheService through intents, screen menu entries and direct
 * calls. They check cached files, item states, foreground notifications and the exact order of
 * local broadcasts. setUp builds a fresh AppHost, starts the local server on port 8317 over
 * stubs/server/media, makes async tasks run inline and clears the static cache-map registry. Each
 * command is followed by host.run(), so the service's work and broadcasts finish before the
 * assertions.
 */
package com.obratix.ostsinetroncintayanghilang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/**
 * The audio cache as the screens drive it: AudioCacheService started with their intents (or bound),
 * run by the AppHost, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.obratix.ostsinetroncintayanghilang.";
    /**
     * Uses the same port the server starts on in setUp; with any other port every download of
     * TRACK would fail.
     */
    private static final String TRACK = "http://localhost:8317/files/remote_track.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The actions of the cache's DOWNLOADED, DELETED, ERROR, SAVED and LOADED broadcasts, in order. */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Keeps only the last dot-separated part of the action, so an action ending in
     * AudioCache.broadcast.SAVED is recorded as SAVED.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    private AppHost host;
    private AudioCacheService service;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        service = host.service(AudioCacheService.class);
        server = StandInServer.start(8317, new File("stubs/server/media"));
        // FileDeleteTask runs on the test thread; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The registry is static: start each test as a new process would, with none.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio317387_cache.dat", null);
        AudioCacheService.registerCacheMap("other.dat", null);
        IntentFilter filter = new IntentFilter();
        // One action per event; any other cache broadcast is not recorded.
        for (String event : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + event);
        }
        // DEFAULT is added because an intent matches only if the filter holds all of the intent's
        // categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Stopped so that the next test can start a server on the same port.
        server.stop();
    }

    /** An AudioCacheService intent as the screens' context handlers build it. */
    private Intent command(final String action) {
        // The action names the command, and the class sets the component that AppHost.run uses to
        // find the service.
        return new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /** Picks the screen's context menu entry of the group for the track, as a long press does. */
    private void select(final Audio317385 screen, final int group, final int track) throws Exception {
        // The track index goes in as the item id and the entry as its group id. host.run then
        // carries out any service starts that the selection makes.
        final RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    @Test
    public void downloadAndPlayStoresTheFileWithNotificationAndPlaysItAndDeleteRemovesIt() throws Exception {
        // Track 2 of Audio317385 is the stand-in server's remote file; group 11 downloads and plays it, 19 deletes it.
        Audio317385 screen = Robolectric.buildActivity(Audio317385.class).setup().get();
        host.run();
        select(screen, 11, 2);

        // The bytes are compared with the served file, which proves the download copied it
        // unchanged to the path the service reports.
        File file = new File(service.getCachedPath(TRACK));
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/media/remote_track.wav").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(TRACK).state);
        // The download ran under the download notification and left the foreground when done.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The AudioService that the screen is bound to now has the downloaded track as its current
        // item.
        assertEquals(TRACK, host.service(AudioService.class).getCurrentItem().url);
        // A download of the cached track (group 12) starts none, and the service stays out of the foreground.
        select(screen, 12, 2);
        assertTrue(shadowOf(service).isForegroundStopped());

        // The cached file is deleted offline too.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        select(screen, 19, 2);
        assertFalse(file.exists());
        assertFalse(service.hasCachedFile(TRACK));
        // The bound screen's switch to audio_cache.dat finds no file (ERROR); the finished download saves it.
        assertEquals(Arrays.asList("ERROR", "DOWNLOADED", "SAVED", "DELETED"), broadcasts);
    }

    @Test
    public void downloadsOfAWebPageOrAMissingFileEndInError() throws Exception {
        for (String url : new String[] {"http://localhost:8317/html/x", "http://localhost:8317/files/missing.wav"}) {
            app.startService(command("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url));
            host.run();
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(new File(service.getCachedPath(url)).exists());
        }
        // One ERROR per url and no DOWNLOADED or SAVED, so neither failed download was recorded or
        // saved.
        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts);
    }

    @Test
    public void cacheFilesAreSavedLoadedSwitchedAndMergedThroughTheBinder() throws Exception {
        // The item is set up directly on the service, without a download, so only saving and
        // loading are under test.
        service.setItemPersisted(TRACK, true);
        service.setItemStatus(TRACK, CacheItem.CacheState.DOWNLOADED);
        // FILENAME names the file that the current map is written to.
        app.startService(command("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "Audio317387_cache.dat"));
        host.run();
        // Drops the registered map for that name, so that only the saved file still holds the
        // item.
        AudioCacheService.registerCacheMap("Audio317387_cache.dat", null);

        // As the screens do on binding: the shared file (not there yet, an ERROR) becomes current,
        // then the screen's own file is merged into it and deleted.
        service.switchCache("audio_cache.dat");
        host.run();
        // audio_cache.dat has no file yet, so the new current map starts without the item.
        assertFalse(service.containsItem(TRACK));
        service.loadAndMerge("Audio317387_cache.dat");
        host.run();
        assertTrue(service.getCacheItem(TRACK).persisted);
        assertFalse(app.getFileStreamPath("Audio317387_cache.dat").exists());

        // SAVE_CACHE with no FILENAME saves the current file. LOAD_CACHE reads it back, and the
        // loaded, persisted item wins over the current one un-persisted meanwhile.
        app.startService(command("SAVE_CACHE"));
        host.run();
        service.setItemPersisted(TRACK, false);
        app.startService(command("LOAD_CACHE"));
        host.run();
        assertTrue(service.getCacheItem(TRACK).persisted);
        // The first SAVED is the named save and ERROR is the switch to the missing
        // audio_cache.dat. LOADED is the merge, and the last SAVED and LOADED come from the final
        // two commands.
        assertEquals(Arrays.asList("SAVED", "ERROR", "LOADED", "SAVED", "LOADED"), broadcasts);
    }

    @Test
    public void aDownloadFinishingAfterASwitchIsMarkedInItsOwnCacheFile() throws Exception {
        // The load fails (ERROR), but audio_cache.dat still becomes current, so the download
        // queued next belongs to it.
        service.switchCache("audio_cache.dat");
        host.run();
        // The download does not finish until host.run below, so the switch to other.dat comes
        // first.
        service.queueDownload(TRACK);
        service.switchCache("other.dat");
        // The download ends after other.dat became current: AudioCacheUpdater marks it in audio_cache.dat.
        host.run();
        // The mark is read back from the file on disk, not from the service, which now holds
        // other.dat's map.
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("audio_cache.dat")).hasCachedFile(TRACK));
        // other.dat's map never saw the item.
        assertFalse(service.containsItem(TRACK));
        // The updater's mark counts as a change, so other.dat is saved after it unless within the same millisecond.
        assertEquals(Arrays.asList("ERROR", "SAVED", "ERROR", "DOWNLOADED"), broadcasts.subList(0, 4));
    }
}
