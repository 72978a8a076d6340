package com.garlevel.qatami;

import android.content.Context;

/**
 * Player settings of the audio screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** Tracks are always played from their source (streamed); there is no other player type. */
    public static PlayerType getPlayerType(final Context context) {
        return PlayerType.STREAM;
    }
}
