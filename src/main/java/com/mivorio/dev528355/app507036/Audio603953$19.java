package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603953$19 implements Runnable {
    final Audio603953 activity;

    Audio603953$19(Audio603953 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
