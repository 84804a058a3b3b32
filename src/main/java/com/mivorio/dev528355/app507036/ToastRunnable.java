/*
 * Removes dialog 3 from the outer object and shows the unable_to_get_track_info string as a long
 * toast in its place.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
    final Audio604039 outer;

    ToastRunnable(Audio604039 audio604039) {
        outer = audio604039;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
