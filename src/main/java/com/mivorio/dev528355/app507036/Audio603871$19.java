package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603871$19
implements Runnable {
    final Audio603871 audio;

    Audio603871$19(Audio603871 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dismisses dialog 3 first. The 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
