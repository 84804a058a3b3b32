package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603967$19 implements Runnable {
    final Audio603967 outer;

    Audio603967$19(final Audio603967 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
