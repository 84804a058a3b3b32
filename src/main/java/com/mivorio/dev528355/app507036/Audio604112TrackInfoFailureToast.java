/*
 * Failure callback for Audio604112: it leaves the track fields and dialog 2 untouched and only
 * removes dialog 3 before the long toast.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604112TrackInfoFailureToast implements Runnable {
    final Audio604112 activity;

    Audio604112TrackInfoFailureToast(Audio604112 audio604112) {
        this.activity = audio604112;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
