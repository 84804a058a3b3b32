package com.mivorio.dev528355.app507036;

import android.content.Context;

/**
 * The words a screen shares for a track it knows only by its index: "track 2"; with no track
 * (index -1) the app's name.
 */
public final class TrackLabels {
    private TrackLabels() {
    }

    public static String getLabel(Context context, int index) {
        if (index < 0) {
            return context.getString(R.string.app_name);
        }
        return context.getString(R.string.track_label, index + 1);
    }
}
