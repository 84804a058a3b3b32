package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603972$19
implements Runnable {
    final Audio603972 outer;

    Audio603972$19( Audio603972 audio603972) {
        this.outer = audio603972;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast so it does not stay open over the message.
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
