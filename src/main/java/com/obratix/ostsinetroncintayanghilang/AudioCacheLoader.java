/*
 * Handles one request at a time on the IntentService worker thread. It looks the name up in the
 * app's private files folder, parses the file with AudioCacheMap.readFrom, registers the result
 * with AudioCacheService and answers through FileDownloader.reply.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.app.IntentService;
import android.content.Intent;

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
        // A missing file is no error and registers nothing. A read failure registers nothing
        // either, because registerCacheMap is only reached after readFrom returns a whole map.
        String event = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFrom(file));
                event = "LOADED";
            } catch (IOException e) {
                event = "ERROR";
            }
        }
        FileDownloader.reply(this, "com.obratix.ostsinetroncintayanghilang.AudioCacheLoader.broadcast." + event, intent);
    }
}
