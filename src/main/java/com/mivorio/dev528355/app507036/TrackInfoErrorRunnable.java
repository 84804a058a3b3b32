/*
 * Removes dialog 3 from outer and shows a long toast with the unable_to_get_track_info string.
 */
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
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
