/*
 * Main-thread receiver for the AudioInfo that a MetadataTask lookup produces.
 */
package com.obratix.ostsinetroncintayanghilang;

/**
 * Receives the result of a MetadataTask on the main thread; a failed lookup passes
 * AudioInfo.empty().
 */
public interface MetadataCallback {
    void onMetadataLoaded(AudioInfo info);
}
