package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, since 1 equals Toast.LENGTH_LONG.
 */
final class Audio603889$19 implements Runnable {
    final Audio603889 this$0;

    Audio603889$19(final Audio603889 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
