/*
 * Robolectric tests that drive Audio317385's context menu and read the outcome back from a fake
 * media provider. setUp starts StandInServer on the media folder, registers MediaStoreStandIn as
 * the MediaStore provider, grants storage and mounts it, then builds the screen and runs AppHost.
 * select feeds the screen a menu item whose group picks the sound type and whose id picks the
 * track, then runs the host again. assertDefault follows the system default URI back to an
 * inserted row and the copied file. The refusal and cancel tests check toasts or dialogs and that
 * no row was inserted.
 */
package com.obratix.ostsinetroncintayanghilang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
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
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * Issue 10: the context menu's ringtone, notification and alarm entries run SetRingtoneService,
 * which makes the track the default sound of that type; and the screens' refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String SERVICE = "com.obratix.ostsinetroncintayanghilang.SetRingtoneService";
    /**
     * Permissions, system services and assets are all taken from this application, so shadow
     * changes made on it reach the screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test method, so every test starts with an empty
     * provider.
     */
    private final MediaStoreStandIn mediaStore = new MediaStoreStandIn();
    private AppHost host;
    private Audio317385 screen;
    private StandInServer server;

    /**
     * The media store as the app (target API 28) knows it: rows name their file by its _data path.
     * Robolectric's own fake is the scoped-storage one, which refuses _data.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * A row's position plus one is the id that insert returned for it, and assertDefault
         * depends on this.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(final Uri uri, final ContentValues values) {
            this.rows.add(values);
            // Ids count from 1 in insert order, so the third insert returns the given URI with 3
            // appended.
            return ContentUris.withAppendedId(uri, this.rows.size());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args, final String order) {
            // Every query finds no cursor, so only the inserted rows can be checked.
            return null;
        }

        @Override
        public String getType(final Uri uri) {
            return null;
        }

        @Override
        public int delete(final Uri uri, final String selection, final String[] args) {
            // Delete and update change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // tearDown stops this server, so each test can bind the same port again.
        this.server = StandInServer.start(8317, new File("stubs/server/media"));
        // Inserts that go through the resolver for the MediaStore authority land in
        // mediaStore.rows rather than in Robolectric's own provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, this.mediaStore);
        // Granted permission and mounted storage are the normal preconditions, and the refusal
        // tests take them away.
        shadowOf(this.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.host = new AppHost();
        // setup() takes the activity through create, start and resume, so its context menu handler
        // can be called directly.
        this.screen = Robolectric.buildActivity(Audio317385.class).setup().get();
        this.host.run();
    }

    @After
    public void tearDown() {
        this.server.stop();
    }

    /** Picks the context menu entry of the group (1 ringtone, 2 notification, 3 alarm) for the track. */
    private void select(final int group, final int track) throws Exception {
        // The item id is the track index and the group is the sound type, so select(3, 1) asks for
        // the second track as the alarm.
        final RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        this.screen.onContextItemSelected(item);
        // Running the host after the pick lets the work the pick queued finish before the caller
        // checks the rows.
        this.host.run();
    }

    /** The default sound of the type is the media store row of the track's copy in the type's folder. */
    private void assertDefault(final int type, final String column, final String folder, final String name, final byte[] bytes) throws Exception {
        // If the default URI ends in 3, parseId gives 3 and index 2 is read, which is the third
        // inserted row.
        final ContentValues row = this.mediaStore.rows.get((int) ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(this.app, type)) - 1);
        // A row without the type flag gives a null Boolean, and unboxing it makes assertTrue
        // throw.
        assertTrue(row.getAsBoolean(column));
        final File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertEquals(file.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy must hold exactly the source bytes and sit under the type's public folder with
        // the track's file name.
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    private byte[] asset(final String name) throws Exception {
        // Bundled tracks of this screen live under the Audio317385 asset folder.
        try (InputStream in = this.app.getAssets().open("Audio317385/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void eachEntryMakesTheTrackTheDefaultSoundOfItsType() throws Exception {
        // Track 0 is tone_a from the assets, track 2 is remote_track served over HTTP, and track 1
        // is tone_b. Each is set for a different type, so all three rows must coexist.
        select(1, 0);
        select(2, 2);
        select(3, 1);
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_a.wav", asset("tone_a.wav"));
        // The remote copy is compared with the file the server sends from its media folder.
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "remote_track.wav",
            Files.readAllBytes(new File("stubs/server/media/remote_track.wav").toPath()));
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS, "tone_b.wav", asset("tone_b.wav"));
    }

    @Test
    public void aDownloadedTrackIsCopiedFromTheCache() throws Exception {
        // With the server stopped, the cache is the only place the track's bytes can come from.
        this.server.stop();
        final String url = "http://localhost:8317/files/remote_track.wav";
        final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        cache.setFileName(url, "remote_track.wav");
        // The content differs from the server's file, so a copy fetched from the network would
        // fail the byte check.
        final byte[] cached = "cached copy".getBytes("UTF-8");
        // The cache folder may not exist yet, and Files.write does not create parent folders.
        new File(cache.getDirectory()).mkdirs();
        Files.write(new File(cache.getCachedPath(url)).toPath(), cached);
        select(2, 2);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "remote_track.wav", cached);
    }

    @Test
    public void liveStreamsMissingStorageAndPhonelessRingtonesAreRefused() throws Exception {
        // Track 3 is refused for the notification entry and produces the live stream toast.
        select(2, 3);
        assertEquals("A live stream cannot be set as your notification sound.", ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) this.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Phone type NONE stays in force for the next pick, but the alarm entry does not need a
        // phone, so the storage toast alone follows.
        select(1, 0);
        assertEquals("This device has no phone, so a ringtone cannot be set.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(3, 0);
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        // None of the three refusals reached the media store.
        assertTrue(this.mediaStore.rows.isEmpty());
    }

    /** Picks the notification entry for Tone A, checks the dialog's question and cancels it. */
    private void cancelDialog(final int message) throws Exception {
        select(2, 0);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's message view must show exactly the requested string resource.
        assertEquals(this.app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.cancel();
        // The host is run after the cancel so any work the cancel would start happens before the
        // checks.
        this.host.run();
    }

    @Test
    public void cancellingThePermissionDialogsSetsNothing() throws Exception {
        final AppOpsManager appOps = (AppOpsManager) this.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the write-settings check fail, so the first pick stops at the
        // write-settings dialog.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), this.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        cancelDialog(R.string.write_settings_permission_request);
        // Allowing the op again lets the second pick pass that check. It then meets the denied
        // storage permission, and because the rationale flag is set, it shows the explanatory
        // dialog first.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), this.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(this.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(this.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        cancelDialog(R.string.file_save_permission_request);
        // Cancelling neither dialog may open the settings screen, ask for a permission, or insert
        // a row.
        assertNull(shadowOf(this.screen).getNextStartedActivity());
        assertNull(shadowOf(this.screen).getLastRequestedPermission());
        assertTrue(this.mediaStore.rows.isEmpty());
    }
}
