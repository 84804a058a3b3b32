package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio603937$19 implements Runnable {
    final Audio603937 audio;

    Audio603937$19(Audio603937 audioActivity) {
        audio = audioActivity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
