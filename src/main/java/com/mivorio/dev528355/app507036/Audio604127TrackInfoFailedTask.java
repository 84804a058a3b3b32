/*
 * Failure callback for Audio604127: it removes dialog 3, then shows a long
 * unable_to_get_track_info toast, and leaves the track fields and dialog 2 untouched.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604127TrackInfoFailedTask implements Runnable {
    final Audio604127 owner;

    Audio604127TrackInfoFailedTask(Audio604127 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dismisses the progress dialog before reporting the failure.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
