/*
 * Static reader for the player type kept in the app's default shared preferences; the private
 * constructor means no instance is ever made.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's audio settings, read from the default preferences. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The stored player type ("playerType", a PlayerType name), STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        // A fresh install has no stored value, so it reads STREAM.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("playerType", PlayerType.STREAM.name()));
    }
}
