/*
 * Reads the user's player type from private shared preferences, falling back to STREAM when
 * nothing is stored.
 */
package com.EvteVex;

import android.content.Context;

/**
 * The user's audio settings.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.EvteVex.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
