/*
 * Integer division drops the remainder, so 65999 ms still shows 1:05, and minutes are never
 * carried into hours.
 */
package com.obratix.ostsinetroncintayanghilang;

/**
 * Writes a playback time for the time labels.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss, for example 65000 gives "1:05" and an hour "60:00".
     */
    static String format(final int millis) {
        final int seconds = millis / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
