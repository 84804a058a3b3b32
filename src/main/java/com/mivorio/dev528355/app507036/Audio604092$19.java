package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604092$19 implements Runnable {
    final Audio604092 this$0;

    Audio604092$19(Audio604092 audio604092) {
        this.this$0 = audio604092;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
