/*
 * Checks that the two screens drive AudioService and redraw from its broadcasts. Each test opens
 * screens through Robolectric, taps rows or buttons, and then asserts both the service's state and
 * what the screen shows. Every action helper calls host.run() before any assertion reads state.
 * setUp and tearDown share one AudioService taken from AppHost. The StandInServer on port 8317 is
 * started only by tests that need the expanded playlist or the remote URLs.
 */
package com.obratix.ostsinetroncintayanghilang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

import standin.StandInServer;

/**
 * Issue 7: the screens drive AudioService, and follow its broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Both URLs point at port 8317, the port startServer binds, and are used as keys for
     * ShadowMediaPlayer failures.
     */
    private static final String REMOTE = "http://localhost:8317/files/remote_track.wav";
    private static final String STREAM = "http://localhost:8317/stream";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    /**
     * This is the same instance the screens talk to, so the test can read its state and error
     * count directly.
     */
    private AudioService service;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        this.host = new AppHost();
        // Taken before any screen opens, so tearDown can destroy it even if a test fails early.
        this.service = this.host.service(AudioService.class);
    }

    /**
     * The services stay registered with the static LocalBroadcastManager and would answer the next
     * tests' broadcasts.
     */
    @After
    public void tearDown() {
        // The cache service is destroyed alongside the audio service because both stay registered
        // with the static broadcast manager.
        this.host.service(AudioCacheService.class).onDestroy();
        this.service.onDestroy();
        if (this.server != null) {
            this.server.stop();
        }
    }

    @Test
    public void tappingARowPlaysThatTrackOnEachScreen() throws Exception {
        // Row 1 of the first screen is "Tone B". Its total time shows as "0:02", and the pause
        // button replaces play.
        final Activity first = this.open(Audio317385.class);
        this.tapRow(first, 1);
        assertEquals(AudioService.PlaybackState.Playing, this.service.getPlaybackState());
        assertEquals("Tone B", this.service.getCurrentItem().title);
        assertEquals("Tone B", this.text(first, R.id.track_title));
        assertEquals("0:02", this.text(first, R.id.time_total));
        assertTrue(this.shown(first, R.id.pause));
        assertFalse(this.shown(first, R.id.play));

        // The second screen's list is expanded from the stand-in server's .m3u before it plays.
        this.startServer();
        // Row 0 of the expanded list is "Tone C". The assertion on the playlist id shows that it
        // is the screen's class name.
        final Activity second = this.open(Audio317387.class);
        this.tapRow(second, 0);
        assertEquals("Tone C", this.service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, this.service.getPlaybackState());
        assertEquals(Audio317387.class.getName(), this.service.getPlaylist().id);
    }

    @Test
    public void controlsDriveTheServiceAndTheScreenFollows() throws Exception {
        final Activity screen = this.open(Audio317385.class);
        this.tapRow(screen, 0);
        // The notification's content intent must reopen this same screen and flag that it came
        // from the notification.
        final PendingIntent open = shadowOf(this.service).getLastForegroundNotification().contentIntent;
        assertEquals(Audio317385.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(open).getSavedIntent().getBooleanExtra("fromNotification", false));

        this.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, this.service.getPlaybackState());
        assertTrue(this.shown(screen, R.id.play));
        this.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, this.service.getPlaybackState());
        assertTrue(this.shown(screen, R.id.pause));

        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser set to true stands for a drag. 1500 ms shows as
        // "0:01", so the display truncates to whole seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        ShadowLooper.idleMainLooper();
        assertEquals(1500, this.service.getPosition());
        assertEquals("0:01", this.text(screen, R.id.time_current));

        // Next from "Tone A" goes to "Tone B", and prev returns to "Tone A" while still playing.
        this.click(screen, R.id.next);
        assertEquals("Tone B", this.text(screen, R.id.track_title));
        this.click(screen, R.id.prev);
        assertEquals("Tone A", this.service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, this.service.getPlaybackState());

        this.click(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
        // Stop clears the title, brings the play button back and takes the service out of the
        // foreground.
        assertEquals("", this.text(screen, R.id.track_title));
        assertTrue(this.shown(screen, R.id.play));
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void aPausePressedWhileTheTrackPreparesLeavesItPaused() throws Exception {
        // MediaInfo's second argument is the preparation delay. An 800 ms delay holds the track in
        // Preparing long enough for pause to land.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 800));
        final Activity screen = this.open(Audio317385.class);
        this.tapRow(screen, 3);
        assertEquals(AudioService.PlaybackState.Preparing, this.service.getPlaybackState());
        this.click(screen, R.id.pause);
        // Idling one second passes the 800 ms delay. The preparation that completes must not start
        // playback after the pause.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(AudioService.PlaybackState.Paused, this.service.getPlaybackState());
        assertTrue(this.shown(screen, R.id.play));
        this.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, this.service.getPlaybackState());
        assertEquals("Live Stream", this.service.getCurrentItem().title);
    }

    @Test
    public void atATracksEndPlaybackFollowsTheRepeatMode() throws Exception {
        final Activity screen = this.open(Audio317385.class);
        // Row 3, "Live Stream", is the last row. One click from the initial mode makes its end
        // replay it from "0:00".
        this.tapRow(screen, 3);
        this.click(screen, R.id.indicator_repeat);
        this.endTrack();
        assertEquals("Live Stream", this.service.getCurrentItem().title);
        assertEquals("0:00", this.text(screen, R.id.time_current));
        assertEquals(AudioService.PlaybackState.Playing, this.service.getPlaybackState());

        // Two more clicks reach a mode in which the last row's end stops playback. The replay is
        // started by tapping row 3 again.
        this.click(screen, R.id.indicator_repeat);
        this.click(screen, R.id.indicator_repeat);
        this.tapRow(screen, 3);
        this.endTrack();
        assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
        assertTrue(this.shown(screen, R.id.play));
    }

    @Test
    public void aFailedTrackIsSkippedUntilEveryTrackHasFailedOnce() throws Exception {
        // Setting the remote URL's data source fails, so "Remote Track" (row 2) is skipped and
        // "Live Stream" plays after one error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException());
        final Activity screen = this.open(Audio317385.class);
        this.tapRow(screen, 2);
        assertEquals("Live Stream", this.service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, this.service.getPlaybackState());
        assertEquals(1, this.service.errorCount);

        // Every track fails now; under ALL_TRACKS only the error count ends the round.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset"), new IOException());
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException());
        this.click(screen, R.id.indicator_repeat);
        this.click(screen, R.id.indicator_repeat);
        this.tapRow(screen, 2);
        // The failures run Remote Track, Live Stream, Tone A and Tone B. That makes four, one per
        // row, rather than the five that adding them to the earlier error would give. The last
        // failed title is the one shown.
        assertEquals(4, this.service.errorCount);
        assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
        assertEquals("Unable to play Tone B", this.text(screen, R.id.track_title));
    }

    @Test
    public void aTransientFocusLossPausesUntilFocusReturnsUnlessTheScreenPaused() throws Exception {
        final Activity screen = this.open(Audio317385.class);
        this.tapRow(screen, 0);
        final AudioManager.OnAudioFocusChangeListener focus =
            shadowOf((AudioManager) this.app.getSystemService(Activity.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses playback, and the regained focus resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        ShadowLooper.idleMainLooper();
        assertTrue(this.shown(screen, R.id.play));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, this.service.getPlaybackState());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // The item named pause is given to the screen's context-menu handler while focus is lost.
        // The later gain must then leave playback paused.
        final RoboMenuItem pause = new RoboMenuItem(0);
        pause.setGroupId(16);
        screen.onContextItemSelected(pause);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, this.service.getPlaybackState());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItAndThenPlays() throws Exception {
        // Opening Audio317387 with the server up lets its list expand. Audio317385's row 0 then
        // plays, so the play intent targets a playlist that is not current.
        this.startServer();
        this.open(Audio317387.class);
        this.tapRow(this.open(Audio317385.class), 0);

        // The intent carries a track index, the other playlist's id and a pending intent that
        // loads that list. The expected result is index 1 of the expanded list,
        // "expanded_one.wav", playing.
        final Intent play = new Intent(this.service.getPlayAction(), null, this.app, AudioService.class)
            .putExtra("com.obratix.ostsinetroncintayanghilang.extra.TRACK_INDEX", 1)
            .putExtra("com.obratix.ostsinetroncintayanghilang.extra.PLAYLIST_ID", Audio317387.class.getName())
            .putExtra("com.obratix.ostsinetroncintayanghilang.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this.app, 1,
                Audio317387_PlaylistManager.createLoadIntent(this.app, "Audio317387_playlist.json"), 0));
        this.app.startService(play);
        this.host.run();
        assertEquals(Audio317387.class.getName(), this.service.getPlaylist().id);
        assertEquals("http://localhost:8317/files/expanded_one.wav", this.service.getCurrentItem().url);
        assertEquals(AudioService.PlaybackState.Playing, this.service.getPlaybackState());
    }

    @Test
    public void aLoadedListWithTheIdOfThePlayingOneTakesItsPlaceAtTheSameTrack() throws Exception {
        this.startServer();
        final ActivityController<Audio317387> screen = Robolectric.buildActivity(Audio317387.class).setup();
        this.host.run();
        // Row 2 is "Expanded Two". The list object is kept so the test can show that a new one
        // replaced it.
        this.tapRow(screen.get(), 2);
        final Playlist playing = this.service.getPlaylist();
        // With the screen stopped, only the service itself takes the list that the manager loads.
        screen.pause().stop();
        // Reloading the saved file under the same id must swap the list in at index 2 without
        // stopping playback.
        this.app.startService(Audio317387_PlaylistManager.createLoadIntent(this.app, "Audio317387_playlist.json"));
        this.host.run();
        assertNotSame(playing, this.service.getPlaylist());
        assertEquals(2, this.service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, this.service.getPlaybackState());
    }

    @Test
    public void aLaunchTrackPlaysOnceAndInterruptsNoPlayback() throws Exception {
        // The "AutoPlayTrack" extra 1 starts "Tone B" as soon as the screen is set up.
        final ActivityController<Audio317385> screen = Robolectric.buildActivity(Audio317385.class,
            new Intent(this.app, Audio317385.class).putExtra("AutoPlayTrack", 1)).setup();
        this.host.run();
        assertEquals("Tone B", this.service.getCurrentItem().title);
        // Stopped, then recreated (a rotation): the launch track does not play again.
        this.click(screen.get(), R.id.stop);
        // Recreating keeps the launch intent with its extra, so the assertion checks that the
        // track does not start again.
        screen.recreate();
        this.host.run();
        assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());

        // A screen launched with a track while another track plays leaves that one playing.
        this.tapRow(screen.get(), 0);
        // Here the launch track is 2. Since "Tone A" is already playing, the new screen must leave
        // it alone.
        Robolectric.buildActivity(Audio317385.class, new Intent(this.app, Audio317385.class).putExtra("AutoPlayTrack", 2)).setup();
        this.host.run();
        assertEquals("Tone A", this.service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, this.service.getPlaybackState());
    }

    private void startServer() throws Exception {
        // The reference is kept so tearDown can stop the server. It serves files from
        // stubs/server/media.
        this.server = StandInServer.start(8317, new File("stubs/server/media"));
    }

    private <T extends Activity> T open(final Class<T> type) throws Exception {
        final T screen = Robolectric.buildActivity(type).setup().get();
        this.host.run();
        return screen;
    }

    private void tapRow(final Activity screen, final int index) throws Exception {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Scrolling and then idling lets the RecyclerView lay the row out. Otherwise
        // findViewHolderForAdapterPosition can return null for an off-screen row.
        list.scrollToPosition(index);
        ShadowLooper.idleMainLooper();
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        this.host.run();
    }

    private void click(final Activity screen, final int id) throws Exception {
        screen.findViewById(id).performClick();
        this.host.run();
    }

    /**
     * Lets the playing track run to its end, then the next one prepare.
     */
    private void endTrack() throws Exception {
        // Advances the main looper by one full track length, so the playing track completes.
        // host.run() then lets the next step go through.
        ShadowLooper.idleMainLooper(AppHost.TRACK_MILLIS, java.util.concurrent.TimeUnit.MILLISECONDS);
        this.host.run();
    }

    private String text(final Activity screen, final int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(final Activity screen, final int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as not shown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
