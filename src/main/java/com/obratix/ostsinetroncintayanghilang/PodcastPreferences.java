/*
 * A holder of static settings lookups that cannot be created, because its only constructor is
 * private.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.content.Context;

/**
 * The user's playback settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type: the app has no setting to choose another, so it is always STREAM.
     */
    static PlayerType getPlayerType(final Context context) {
        return PlayerType.STREAM;
    }
}
