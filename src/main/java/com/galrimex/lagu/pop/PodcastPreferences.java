/*
 * Reads the player type saved as an enum name under "player_type" in the default shared
 * preferences.
 */
package com.galrimex.lagu.pop;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw, and STREAM is
        // returned instead of crashing.
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
