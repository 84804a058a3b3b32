package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604098$19 implements Runnable {
    final Audio604098 owner;

    Audio604098$19(Audio604098 audio604098) {
        super();
        this.owner = audio604098;
    }

    @Override
    public final void run(
            ) {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
