package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603912$19 implements Runnable {
    final Audio603912 audio;

    Audio603912$19(Audio603912 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
