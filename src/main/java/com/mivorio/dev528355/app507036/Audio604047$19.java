package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604047$19 implements Runnable {
    final Audio604047 activity;

    Audio604047$19(Audio604047 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
