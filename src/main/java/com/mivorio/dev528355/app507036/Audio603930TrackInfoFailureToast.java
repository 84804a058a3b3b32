/*
 * Handles a failed lookup on Audio603930: removes dialog 3, then shows unable_to_get_track_info as
 * a long toast.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603930TrackInfoFailureToast implements Runnable {
    final Audio603930 activity;

    Audio603930TrackInfoFailureToast(Audio603930 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
