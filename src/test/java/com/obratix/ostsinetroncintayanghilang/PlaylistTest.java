/*
 * Tests the screens' playlists: building them from resource arrays, expansion from the server's
 * .m3u, saving and reloading by Audio317387_PlaylistManager, and the next, previous and shuffle
 * order. Screen tests launch an activity, let AppHost run, and read the titles back through the
 * RecyclerView's PlaylistAdapter. The manager's current playlist is static, so setUp clears it
 * before each test. The Playlist tests build the first screen's list directly, with no service
 * involved.
 */
package com.obratix.ostsinetroncintayanghilang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandInServer;

/**
 * Issue 6: the screens' playlists, built from the resource arrays or expanded, saved and loaded by
 * the playlist manager, and their play order.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix for the manager's action strings, completed as "action.CANCEL" or "action.LOAD".
     */
    private static final String MANAGER_87 = "com.obratix.ostsinetroncintayanghilang.Audio317387.PlaylistManager.";
    private static final String EXTRA_FILENAME = "com.obratix.ostsinetroncintayanghilang.PlaylistManager.extra.FILENAME";
    /**
     * The first title comes from the screen's resource arrays. The other two come from the
     * server's .m3u, as refreshExpandsTheListAgain shows with its own file.
     */
    private static final List<String> EXPANDED_87 = Arrays.asList("Tone C", "Expanded One", "Expanded Two");

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        this.host = new AppHost();
        // A list left from an earlier test would otherwise be reused and hide whether loading or
        // expansion ran.
        Audio317387_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stopServer() {
        if (this.server != null) {
            this.server.stop();
            // Setting the field to null makes a call from a test body harmless when @After calls
            // this again.
            this.server = null;
        }
    }

    private <T extends Activity> T launch(final Class<T> screen) throws Exception {
        final T activity = Robolectric.buildActivity(screen).setup().get();
        this.host.run();
        return activity;
    }

    private static RecyclerView list(final Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static List<String> titles(final Activity screen) {
        final List<String> titles = new ArrayList<>();
        final PlaylistAdapter adapter = (PlaylistAdapter) list(screen).getAdapter();
        // A screen without an adapter, as after a failed expansion, yields an empty list.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void screen85ListsItsFourTracksAndHandsRowClicksToTheScreen() throws Exception {
        final Audio317385 screen = launch(Audio317385.class);
        assertEquals(Arrays.asList("Tone A", "Tone B", "Remote Track", "Live Stream"), titles(screen));

        final View firstRow = list(screen).getChildAt(0);
        assertEquals("Tone A", ((TextView) firstRow.findViewById(R.id.title)).getText().toString());
        // Only the current row, index 0 at start, shows its playing indicator. The others are
        // INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, firstRow.findViewById(R.id.playing_indicator).getVisibility());
        assertEquals(View.INVISIBLE, list(screen).getChildAt(1).findViewById(R.id.playing_indicator).getVisibility());

        list(screen).getChildAt(2).performClick();
        final Intent play = shadowOf(this.app).getNextStartedService();
        // The -1 default tells a missing extra apart from index 0.
        assertEquals(2, play.getIntExtra("com.obratix.ostsinetroncintayanghilang.extra.TRACK_INDEX", -1));
    }

    @Test
    public void screen87ReloadsTheSavedListWithoutTheServer() throws Exception {
        this.server = StandInServer.start(8317, new File("stubs/server/media"));
        // The first launch expands the list from the server and saves it. Stopping the server and
        // clearing the static list then forces the second launch to read the saved file.
        launch(Audio317387.class);
        stopServer();
        Audio317387_PlaylistManager.setCurrentPlaylist(null);

        final Audio317387 screen = launch(Audio317387.class);
        assertEquals(EXPANDED_87, titles(screen));
        assertEquals("Audio317387", Audio317387_PlaylistManager.getCurrentPlaylist().folder);
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        final File media = this.folder.newFolder("media");
        final File m3u = new File(media, "playlist.m3u");
        // An #EXTINF line gives the title of the path on the next line, and -1 leaves the duration
        // unknown.
        Files.write(m3u.toPath(), "#EXTINF:-1,First\nfiles/a.wav\n".getBytes(StandardCharsets.UTF_8));
        this.server = StandInServer.start(8317, media);
        final Audio317387 screen = launch(Audio317387.class);
        assertEquals(Arrays.asList("Tone C", "First"), titles(screen));

        Files.write(m3u.toPath(), "#EXTINF:-1,Second\nfiles/b.wav\n#EXTINF:-1,Third\nfiles/c.wav\n".getBytes(StandardCharsets.UTF_8));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        this.host.run();
        // The new entries replace the old expanded ones rather than being appended, and "Tone C"
        // stays first.
        assertEquals(Arrays.asList("Tone C", "Second", "Third"), titles(screen));
    }

    @Test
    public void expansionFailsWithoutTheServerAndStopsOnCancel() throws Exception {
        final Audio317387 screen = launch(Audio317387.class);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio317387_PlaylistManager.getStatus(screen));
        assertTrue(titles(screen).isEmpty());

        // The cancel is started before the load, so the status after running both is
        // CANCELLED_LOADING and not another expansion error.
        this.app.startService(new Intent(MANAGER_87 + "action.CANCEL", null, this.app, Audio317387_PlaylistManager.class));
        screen.startService(Audio317387_PlaylistManager.createLoadIntent(screen, "Audio317387_playlist.json"));
        this.host.run();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio317387_PlaylistManager.getStatus(screen));
    }

    @Test
    public void loadIsFreshWithinTheMaxAgeAndStaleOutsideIt() throws Exception {
        final Audio317387_PlaylistManager manager = this.host.service(Audio317387_PlaylistManager.class);
        final Intent load = new Intent(MANAGER_87 + "action.LOAD").putExtra(EXTRA_FILENAME, "rule.json");
        // Calling onHandleIntent directly runs the load on the test thread. With no "rule.json"
        // yet the status is NOT_FOUND.
        manager.onHandleIntent(load);
        assertEquals(PlaylistStatus.NOT_FOUND, Audio317387_PlaylistManager.getStatus(this.app));

        final long hour = 3600000L;
        final long now = System.currentTimeMillis();
        // Saved one hour ago counts as fresh and 25 hours ago as stale. One hour in the future is
        // stale too, so a timestamp ahead of the clock is not trusted.
        final long[] savedAt = {now - hour, now - 25 * hour, now + hour};
        final PlaylistStatus[] expected = {PlaylistStatus.FRESH, PlaylistStatus.STALE, PlaylistStatus.STALE};
        for (int i = 0; i < savedAt.length; i++) {
            // Mode 0 overwrites the file on each pass, so every load sees only that round's
            // timestamp.
            try (FileOutputStream out = this.app.openFileOutput("rule.json", 0)) {
                out.write(("{\"timestamp\":" + savedAt[i] + ",\"tracks\":[]}").getBytes(StandardCharsets.UTF_8));
            }
            manager.onHandleIntent(load);
            assertEquals(expected[i], Audio317387_PlaylistManager.getStatus(this.app));
        }
    }

    private Playlist playlist85() {
        // The four arrays are read in parallel, one track per index, giving "Tone A", "Tone B",
        // "Remote Track" and "Live Stream".
        return new Playlist.PlaylistBuilder(this.app).withResources(this.app, R.array.Audio317385_track_files,
            R.array.Audio317385_track_titles, R.array.Audio317385_track_descriptions, R.array.Audio317385_track_types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        final Playlist playlist = playlist85();
        playlist.setCurrentIndex(3);
        // Without repeat, a manual next at the last index 3 returns false and stays put, and
        // previous at index 0 fails the same way.
        assertFalse(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from 0 goes to 3, and an automatic next from 3 goes
        // to 0.
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 0 on an automatic advance, but a manual next still moves on to 1.
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceInADrawnOrder() {
        final Playlist playlist = playlist85();
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        final Set<List<Integer>> orders = new HashSet<>();
        List<Integer> order = null;
        // Each round draws a new shuffle, and four manual nexts must visit indices 0 to 3 once
        // each. Across 20 rounds at least two orders must differ.
        for (int round = 0; round < 20; round++) {
            playlist.shuffle();
            order = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
                order.add(playlist.getCurrentIndex());
            }
            assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(order));
            orders.add(order);
        }
        assertTrue(orders.size() > 1);
        assertTrue(playlist.previous());
        // Previous after the last round steps back one place in the drawn order, to its third
        // entry, not to index 3 minus one.
        assertEquals(order.get(2), Integer.valueOf(playlist.getCurrentIndex()));
    }

    @Test
    public void aTrackSurvivesAParcel() {
        final AudioItem live = playlist85().getItem(3);
        final Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(live, 0);
        parcel.setDataPosition(0);
        final AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameTrackAs(live));
        // Index 3 is "Live Stream". The copy read back from the parcel must match the original
        // track and still report a live stream.
        assertTrue(copy.stream.isLive());
    }
}
