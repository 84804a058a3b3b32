/*
 * Runnable for a failed track info lookup on Audio604102: it removes dialog 3, then shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604102TrackInfoFailureToast implements Runnable {

    final Audio604102 activity;

    Audio604102TrackInfoFailureToast(Audio604102 audio604102) {
        activity = audio604102;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
