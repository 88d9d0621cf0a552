/*
 * Immutable value holding the figures and title a MetadataTask reports; every field is final and
 * set once in the constructor.
 */
package com.obratix.ostsinetroncintayanghilang;

/**
 * Track info found by a MetadataTask: a live stream's Shoutcast statistics, or just the title tag
 * of a file (as the song title, with all figures 0). empty() is one shared instance, which the
 * screens compare by identity.
 */
public class AudioInfo {
    /**
     * Since empty() always returns this one object, a track without info is recognised with ==; a
     * new AudioInfo with the same zeros and empty title is a different object.
     */
    private static final AudioInfo EMPTY = new AudioInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * The stream status: 0 offline, anything else online.
     */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    /**
     * The unique listeners.
     */
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * The arguments come in the order of the values on a Shoutcast 7.html page.
     */
    public AudioInfo(final int currentListeners, final int status, final int peakListeners, final int maxListeners, final int uniqueListeners, final int bitrate, final String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static AudioInfo empty() {
        return EMPTY;
    }

    /**
     * The song title of a stream or the title tag of a file; shown under the track's title.
     */
    public String getSongTitle() {
        return this.songTitle;
    }
}
