package com.obratix.ostsinetroncintayanghilang;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new AudioCacheMap, registers it
 * under that name and replies LOADED, FILE_NOT_FOUND or ERROR, with the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.FILENAME");
        File file = getFileStreamPath(filename);
        Intent reply = new Intent("com.obratix.ostsinetroncintayanghilang.AudioCacheLoader.broadcast.LOADED");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        if (!file.exists()) {
            reply.setAction("com.obratix.ostsinetroncintayanghilang.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } else {
            try {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFrom(file));
            } catch (IOException e) {
                reply.setAction("com.obratix.ostsinetroncintayanghilang.AudioCacheLoader.broadcast.ERROR");
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
