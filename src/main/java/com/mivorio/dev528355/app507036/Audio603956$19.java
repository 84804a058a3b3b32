package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603956$19 implements Runnable {
    final /* synthetic */ Audio603956 audio;

    Audio603956$19(Audio603956 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
