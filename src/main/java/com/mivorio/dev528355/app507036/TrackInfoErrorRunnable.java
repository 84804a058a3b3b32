package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio603815 outer;

    TrackInfoErrorRunnable(Audio603815 audio603815) {
        this.outer = audio603815;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
