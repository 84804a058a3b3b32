/*
 * Failure path for Audio603853 track info: run() removes dialog 3 from the activity held in outer,
 * then shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603853TrackInfoErrorRunnable implements Runnable {
    final Audio603853 outer;
    Audio603853TrackInfoErrorRunnable(Audio603853 activity) {
        super();
        outer = activity;
    }
    @Override
    public final void run() {
        // outer is passed as the Toast's Context, so Audio603853 must be a Context.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
