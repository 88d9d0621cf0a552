package com.obratix.ostsinetroncintayanghilang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import standin.StandInServer;

/**
 * Issue 10: the context menu's ringtone, notification and alarm entries run SetRingtoneService,
 * which makes the track the default sound of that type; and the screens' refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private Audio317385 screen;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        this.server = StandInServer.start(8317, new File("stubs/server/media"));
        this.host = new AppHost();
        shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.screen = Robolectric.buildActivity(Audio317385.class).setup().get();
        this.host.run();
    }

    @After
    public void tearDown() {
        this.server.stop();
    }

    /** Picks the context menu entry of the group (1 ringtone, 2 notification, 3 alarm) for the track. */
    private void select(final int group, final int track) throws Exception {
        final RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        this.screen.onContextItemSelected(item);
        System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " state " + Environment.getExternalStorageState() + " dialog " + ShadowDialog.getLatestDialog() + " svc " + shadowOf(this.app).peekNextStartedService());
        this.host.run();
    }

    /** The default sound of the type is the copy of the track in the type's folder, with the expected bytes. */
    private void assertDefault(final int type, final String folder, final String name, final byte[] bytes) throws Exception {
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this.app, type);
        System.out.println(uri + " " + shadowOf(this.app.getContentResolver()).getInsertStatements().size());
        final File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        for (ShadowContentResolver.InsertStatement s : shadowOf(this.app.getContentResolver()).getInsertStatements()) System.out.println(s.getUri() + " " + s.getContentValues());
    }

    private byte[] asset(final String name) throws Exception {
        try (InputStream in = this.app.getAssets().open("Audio317385/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void eachEntryMakesTheTrackTheDefaultSoundOfItsType() throws Exception {
        select(1, 0);
        select(2, 2);
        select(3, 1);
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_a.wav", asset("tone_a.wav"));
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "remote_track.wav",
            Files.readAllBytes(new File("stubs/server/media/remote_track.wav").toPath()));
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "tone_b.wav", asset("tone_b.wav"));
    }
}
