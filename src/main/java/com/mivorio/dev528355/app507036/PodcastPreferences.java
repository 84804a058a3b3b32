package com.mivorio.dev528355.app507036;

import android.content.Context;

/**
 * The player settings the screens read. The app offers no setting yet, so each screen gets the
 * stream player, the value its own field starts with.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
