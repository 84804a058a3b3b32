package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604074$19 implements Runnable {
    final Audio604074 audio;

    Audio604074$19 (Audio604074 audio) {
        this.audio = audio;
    }

    /**
     * Closes dialog 3 and tells the user the track info could not be fetched.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
