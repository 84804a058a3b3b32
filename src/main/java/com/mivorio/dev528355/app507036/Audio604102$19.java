package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604102$19 implements Runnable {

    final Audio604102 this$0;

    Audio604102$19(Audio604102 audio604102) {
        this$0 = audio604102;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is dismissed first. The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
