package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603827$19 implements Runnable {
    final /* synthetic */ Audio603827 this$0;

    Audio603827$19(Audio603827 audio603827) {
        this.this$0 = audio603827;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG; dialog 3 is dismissed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
