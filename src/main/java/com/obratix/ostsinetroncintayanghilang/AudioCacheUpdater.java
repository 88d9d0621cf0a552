/*
 * Edits a cache file as a whole. It takes the map (registered, read from disk, or new), marks one
 * key, and writes every entry back, so the file's other records survive.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current one. The map registered under that name is updated if there is one, else the
 * file's own content (or a new map); either is then written to the file. Replies SAVED or ERROR
 * with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.KEY");
        String event = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // Reading the existing file first keeps its other entries, and a missing file
                // starts a new map. A read failure skips the write and replies ERROR.
                map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            }
            // Only the file's name is kept, because getCachedPath joins names onto the cache
            // folder.
            map.setFileName(key, new File(intent.getStringExtra("com.obratix.ostsinetroncintayanghilang.extra.PATH")).getName());
            map.setPersisted(key, true);
            // The status is set last, so when a statusListener of a registered map hears
            // DOWNLOADED, the file name and persisted flag are already in place.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(file);
        } catch (IOException e) {
            event = "ERROR";
        }
        FileDownloader.reply(this, "com.obratix.ostsinetroncintayanghilang.AudioCacheUpdater.broadcast." + event, intent);
    }
}
