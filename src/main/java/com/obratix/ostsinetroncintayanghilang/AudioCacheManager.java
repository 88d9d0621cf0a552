/*
 * Declares the cache operations the screens call, every one keyed by the track URL. They cover
 * per-item setters for position, state and persistence, starting, queueing and cancelling
 * downloads, switching or merging the cache file, and queries for an item, its stored file and
 * that file's path.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.app.PendingIntent;

/**
 * What the screens ask of the audio cache, keyed by track URL.
 */
public interface AudioCacheManager {
    /**
     * Stores a playback position for url.
     */
    void setItemPosition(String url, int progress);

    void setItemStatus(String url, CacheItem.CacheState state);

    void setItemPersisted(String url, boolean persisted);

    /**
     * Starts downloading url into the cache; autoplayIntent is sent when it is stored and autoplay
     * is set. Returns false when nothing could be started.
     */
    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /**
     * Folds another cache file into the current one, then deletes that file.
     */
    void loadAndMerge(String filename);

    /**
     * Makes filename the current cache file.
     */
    void switchCache(String filename);

    /**
     * Downloads url without overwriting and without autoplay.
     */
    boolean queueDownload(String url);

    void cancelDownload(String url);

    /**
     * Deletes url's cached file.
     */
    boolean deleteCache(String url);

    CacheItem getCacheItem(String url);

    boolean containsItem(String url);

    boolean hasCachedFile(String url);

    String getCachedPath(String url);
}
