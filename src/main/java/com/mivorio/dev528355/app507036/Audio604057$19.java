package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class
        Audio604057$19 implements Runnable {

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A toast duration of 1 is Toast.LENGTH_LONG. Dialog 3 closes here and dialog 2 is not
        // opened.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio604057$19(Audio604057 audio) {
        this.audio = audio;

    }

    final Audio604057 audio;

}
