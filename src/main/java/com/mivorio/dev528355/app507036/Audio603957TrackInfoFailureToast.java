/*
 * Runs when a track-info lookup on Audio603957 fails. It removes dialog 3, then shows
 * unable_to_get_track_info as a long toast with the activity as its Context.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603957TrackInfoFailureToast implements Runnable {
    final Audio603957 activity;

    Audio603957TrackInfoFailureToast(Audio603957 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first so the toast is not hidden behind it.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
