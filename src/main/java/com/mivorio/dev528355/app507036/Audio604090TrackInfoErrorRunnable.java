/*
 * Closes dialog 3 on the owning Audio604090 and shows the unable_to_get_track_info string as a
 * long toast; no track info fields or flags change.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604090TrackInfoErrorRunnable implements Runnable {
    final Audio604090 owner;

    Audio604090TrackInfoErrorRunnable(Audio604090 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
