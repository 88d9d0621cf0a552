/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent picks the
 * public folder for the type, copies the stream from openTrack into it, inserts a media store row
 * flagged for that type and sets that row's uri as the default. Every request ends with exactly
 * one local broadcast, and that broadcast is ERROR unless every step succeeds.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The extras are AUDIO_ITEM
 * (the AudioItem), AUDIO_FOLDER (the playlist's asset folder) and RINGTONE_TYPE (1 ringtone,
 * 2 notification, 4 alarm, as RingtoneManager's types). The track is copied from its asset, its
 * cached file or its url into the shared storage folder of that type, registered with the media
 * store and made the default; then RINGTONE_SET or ERROR is broadcast locally.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes the extra names and the broadcast actions, so senders and receivers must build the
     * same strings.
     */
    private static final String PREFIX = "com.obratix.ostsinetroncintayanghilang.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to the ringtone. Any value other than the ringtone or
        // notification type chooses the alarms folder below.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the failure action and changes only after setActualDefaultRingtoneUri returns,
        // so any exception below leaves ERROR.
        String action = PREFIX + "ERROR";
        try {
            final File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS);
            // The result of mkdirs is not checked; if the folder is still missing,
            // FileOutputStream throws and the request ends in ERROR.
            directory.mkdirs();
            // The file is named after the url's last path segment, so a url ending in /files/a.wav
            // gives a.wav, and a later track with the same name overwrites that copy.
            final File file = new File(directory, Uri.parse(item.url).getLastPathSegment());
            final InputStream in = this.openTrack(item, folder);
            final OutputStream out = new FileOutputStream(file);
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file name's extension and is null when the
            // extension is unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The media store table is chosen from the file's path, and the returned uri, which
            // names the new row, becomes the default for the type.
            final Uri uri = this.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = PREFIX + "RINGTONE_SET";
        }
        catch (IOException | RuntimeException e) {
            // A missing AUDIO_ITEM extra also ends here, as a NullPointerException on item.url, so
            // it too is reported as ERROR.
            e.printStackTrace();
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset is read from the playlist folder (folder/url, or the bare url without a folder), a
     * remote file from the cache when it has been downloaded, else over HTTP.
     */
    private InputStream openTrack(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            return this.getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        }
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        // Only the audio_cache.dat map is consulted. A missing map, or a recorded path whose file
        // is gone, falls through to opening the url.
        final String cachedPath = cacheMap != null ? cacheMap.getCachedPath(item.url) : "";
        if (new File(cachedPath).exists()) {
            return new FileInputStream(cachedPath);
        }
        return new URL(item.url).openStream();
    }
}
