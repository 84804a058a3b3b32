/*
 * Runs when a track-info lookup on Audio603956 fails. It removes dialog 3 and shows
 * unable_to_get_track_info as a long toast, using the activity as the Context.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603956TrackInfoFailureToast implements Runnable {
    final Audio603956 audio;

    Audio603956TrackInfoFailureToast(Audio603956 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
