package com.obratix.ostsinetroncintayanghilang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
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

import java.io.File;

import standin.StandInServer;

/**
 * Issue 8: Track info from a screen's context menu shows the progress dialog, then the info dialog
 * with a live stream's Shoutcast statistics or a file's title tag.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String NL = System.getProperty("line.separator");
    private StandInServer server;

    @After
    public void tearDown() {
        if (this.server != null) {
            this.server.stop();
        }
    }

    /** Picks Track info (context menu group 6, the track index as item id) and returns the info dialog's view. */
    private static View trackInfo(final Class<? extends Activity> screenClass, final int track) throws Exception {
        final AppHost host = new AppHost();
        final Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        host.run();
        final RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        for (long end = System.currentTimeMillis() + 10000; ShadowDialog.getLatestDialog() instanceof ProgressDialog && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.title_text).getRootView();
    }

    private static String text(final View view, final int id) {
        final TextView text = (TextView) view.findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsTheServersStatistics() throws Exception {
        this.server = StandInServer.start(8317, new File("stubs/server/media"));
        final View info = trackInfo(Audio317385.class, 3);
        assertEquals("Live Stream" + NL + NL + "Stand-in Radio - Test Tone", text(info, R.id.title_text));
        System.out.println(text(info, R.id.shoutcast_text));
        assertEquals("A live stream from the stand-in server", text(info, R.id.description_text));
    }

    @Test
    public void aFailingPageGivesThePlainDialog() throws Exception {
        final View info = trackInfo(Audio317385.class, 3);
        assertEquals("Live Stream", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
    }

    @Test
    public void anAssetShowsItsTitleTag() throws Exception {
        this.server = StandInServer.start(8317, new File("stubs/server/media"));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        final AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio317387/tone_c.wav");
        System.out.println("offset " + asset.getStartOffset() + " " + asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + asset.getStartOffset()), MediaMetadataRetriever.METADATA_KEY_TITLE, "High Tone");
        final View info = trackInfo(Audio317387.class, 0);
        assertEquals("Tone C" + NL + NL + "High Tone", text(info, R.id.title_text));
        assertEquals("A short high tone stored with the app", text(info, R.id.description_text));
    }
}
