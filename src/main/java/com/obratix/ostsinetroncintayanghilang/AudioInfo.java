package com.obratix.ostsinetroncintayanghilang;

/**
 * Track info found by a MetadataTask: a live stream's Shoutcast statistics, or just the title tag
 * of a file (as the description, with all figures 0). empty() is one shared instance, which the
 * screens compare by identity.
 */
public class AudioInfo {
    private static final AudioInfo EMPTY = new AudioInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /**
     * The stream status: 0 offline, anything else online.
     */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    /**
     * The unique listeners.
     */
    public final int totalListeners;
    public final int bitrate;
    private final String description;

    /**
     * The arguments come in the order of the values on a Shoutcast 7.html page.
     */
    public AudioInfo(final int currentListeners, final int online, final int peakListeners, final int maxListeners, final int totalListeners, final int bitrate, final String description) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.totalListeners = totalListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    public static AudioInfo empty() {
        return EMPTY;
    }

    /**
     * The song title of a stream or the title tag of a file; shown under the track's title.
     */
    public String getDescription() {
        return this.description;
    }
}
