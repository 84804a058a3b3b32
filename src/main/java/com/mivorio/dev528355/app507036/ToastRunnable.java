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
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
