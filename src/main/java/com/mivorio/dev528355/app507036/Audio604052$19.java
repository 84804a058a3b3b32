package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604052$19 implements Runnable {
    final Audio604052 owner;
    Audio604052$19(Audio604052 owner) {
       this.owner = owner;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and tells the user track info could not be fetched.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
