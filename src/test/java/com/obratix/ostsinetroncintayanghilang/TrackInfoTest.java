/*
 * Robolectric tests for the Track info entry (menu group 6) on two screens. Each test first makes
 * port 8317 answer, with either StandInServer or a bare HttpServer that serves a page that cannot
 * be parsed. trackInfo then builds the screen, picks the entry, checks that a ProgressDialog
 * appears, and pumps the main looper until another dialog replaces it. text reads one section of
 * that dialog, and a hidden section gives null. tearDown stops whichever server the test started.
 */
package com.obratix.ostsinetroncintayanghilang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import standin.StandInServer;

/**
 * Issue 8: Track info from a screen's context menu shows the progress dialog, then the info dialog
 * with a live stream's Shoutcast statistics or a file's title tag.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The dialog's sections join lines with the platform separator, so the expected strings use it
     * too.
     */
    private static final String NL = System.getProperty("line.separator");
    private StandInServer server;
    private HttpServer page;

    @After
    public void tearDown() {
        // Each test starts only one of the two servers, so the other field stays null.
        if (this.server != null) {
            this.server.stop();
        }
        if (this.page != null) {
            this.page.stop(0);
        }
    }

    /** Picks Track info (context menu group 6, the track index as item id) and returns the info dialog. */
    private static View trackInfo(final Class<? extends Activity> screenClass, final int track) throws Exception {
        // Each call builds a new screen, so filesAndAssetsShowTheirTitleTag builds two.
        final AppHost host = new AppHost();
        final Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        host.run();
        final RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The lookup runs on an AsyncTask thread; its result reaches the screen through the main looper.
        for (long end = System.currentTimeMillis() + 10000; ShadowDialog.getLatestDialog() instanceof ProgressDialog && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            // The sleep gives the background thread time to work, and idling the looper delivers
            // any result it has posted.
            ShadowLooper.idleMainLooper();
        }
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /** The text of a section of the info dialog, null when the section is hidden. */
    private static String text(final View info, final int id) {
        final TextView text = (TextView) info.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsTheServersStatistics() throws Exception {
        this.server = StandInServer.start(8317, new File("stubs/server/media"));
        final View info = trackInfo(Audio317385.class, 3);
        // 128 kbps is the stream file's byte rate times 8 divided by 1000, so a rate of 16000
        // gives 128. Listeners are 0 because no client is playing /stream.
        assertEquals("Live Stream" + NL + NL + "Stand-in Radio - Test Tone", text(info, R.id.title_text));
        assertEquals("Status: online" + NL + "Listeners: 0 now, 0 unique" + NL + "Peak listeners: 0" + NL
            + "Max listeners: 32" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("A live stream from the stand-in server", text(info, R.id.description_text));
    }

    @Test
    public void aStatisticsPageThatCannotBeParsedGivesThePlainDialog() throws Exception {
        // The page answers /7.html with no comma-separated stats line, so parsing fails. The
        // dialog keeps its title and description but hides the statistics section.
        this.page = HttpServer.create(new InetSocketAddress(8317), 0);
        this.page.createContext("/7.html", exchange -> {
            final byte[] body = "<html><body>Server busy</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        this.page.start();
        final View info = trackInfo(Audio317385.class, 3);
        assertEquals("Live Stream", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("A live stream from the stand-in server", text(info, R.id.description_text));
    }

    @Test
    public void filesAndAssetsShowTheirTitleTag() throws Exception {
        this.server = StandInServer.start(8317, new File("stubs/server/media"));
        // The retriever returns this title tag only for a data source equal to this exact URL.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8317/files/remote_track.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Tag");
        View info = trackInfo(Audio317385.class, 2);
        assertEquals("Remote Track" + NL + NL + "Remote Tag", text(info, R.id.title_text));
        assertEquals("An audio file on the stand-in server", text(info, R.id.description_text));

        // An asset is read through its descriptor, told apart by its offset in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        final long offset;
        try (AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio317387/tone_c.wav")) {
            // The descriptor is closed once its offset has been read, because the key needs only
            // the offset.
            offset = asset.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_TITLE, "High Tone");
        info = trackInfo(Audio317387.class, 0);
        assertEquals("Tone C" + NL + NL + "High Tone", text(info, R.id.title_text));
        assertEquals("A short high tone stored with the app", text(info, R.id.description_text));
    }
}
