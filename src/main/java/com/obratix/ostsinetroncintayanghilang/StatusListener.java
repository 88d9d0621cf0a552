/*
 * A single callback carrying the item's url and the state it was just given.
 */
package com.obratix.ostsinetroncintayanghilang;

/**
 * Told each time an AudioCacheMap sets an item's state.
 */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.CacheState state);
}
