package com.obratix.ostsinetroncintayanghilang;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The chosen player type, STREAM when none was chosen.
     */
    static PlayerType getPlayerType(final Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PlayerType", PlayerType.STREAM.name()));
    }
}
