/*
 * Failure callback for Audio604050 that needs only the activity, no item.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long toast when track info can't be fetched.
 */
final class Audio604050TrackInfoFailureToast implements Runnable {
    final Audio604050 audio;

    Audio604050TrackInfoFailureToast(final Audio604050 context) {
        this.audio = context;
    }

    @Override
    public final void run() {
        // Track fields and showingTrackInfo are left unchanged.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
