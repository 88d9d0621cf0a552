/*
 * Persists a registered AudioCacheMap to its file on the IntentService worker thread and reports
 * the outcome as a broadcast. The service runs in the foreground for as long as it lives.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file in the app's files folder and
 * replies SAVED, CANCELLED (no map registered) or ERROR, with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService, so they
     * must go to the foreground; the notification uses the service's "audio_cache" channel.
     */
    static void goForeground(final Service service) {
        // On API 26 and later a service started with startForegroundService must call
        // startForeground within a few seconds, so this runs in onCreate, before the first intent
        // is handled.
        service.startForeground(NotificationIds.nextId(), new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        goForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // With no registered map there is nothing current to write, so the file on disk is left as
        // it is.
        String event = "CANCELLED";
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                event = "SAVED";
            } catch (IOException e) {
                event = "ERROR";
            }
        }
        FileDownloader.reply(this, "com.obratix.ostsinetroncintayanghilang.AudioCacheSaver.broadcast." + event, intent);
    }
}
