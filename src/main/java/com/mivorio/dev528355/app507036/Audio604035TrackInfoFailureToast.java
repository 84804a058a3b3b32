/*
 * Runnable for a failed track-info lookup on Audio604035: it drops dialog 3 and shows a long toast
 * with the unable_to_get_track_info string.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604035TrackInfoFailureToast implements Runnable {
    final Audio604035 activity;

    Audio604035TrackInfoFailureToast(Audio604035 audio604035) {
        activity = audio604035;
    }

    @Override
    public final void run() {
        // Closes dialog 3.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
