/*
 * A mutable record for one cached URL: its CacheState, whether the file is kept, its file name and
 * a stored playback position. All of these are public fields that callers read and write directly.
 */
package com.obratix.ostsinetroncintayanghilang;

/**
 * What the cache knows about one track URL.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * True while the downloaded file is kept in the cache folder.
     */
    public boolean persisted;
    /**
     * The file's name inside the cache folder; "" until a download is started.
     */
    public String fileName = "";
    /**
     * The stored playback position.
     */
    public int progress;

    /**
     * A new item that no map holds.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
