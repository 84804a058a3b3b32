/*
 * Handles a failed track-info lookup on Audio603934: closes dialog 3, then shows the
 * unable_to_get_track_info string in a long toast, with the activity passed as its Context.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603934TrackInfoFailureToast implements Runnable {
    final Audio603934 activity;

    Audio603934TrackInfoFailureToast(Audio603934 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only dialog 3 is dismissed; the info fields and dialog 2 are left alone.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
