package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603924$19 implements java.lang.Runnable {
    final Audio603924 audio;

    Audio603924$19(Audio603924 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes the dialog first, so the failure toast is not hidden behind it.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
