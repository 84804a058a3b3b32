package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604149$19 implements Runnable {
    final Audio604149 audio;

    Audio604149$19(Audio604149 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
