/*
 * When run, removes dialog 3 from the owner and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio603959 owner;

    UnableToGetInfoRunnable(Audio603959 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
