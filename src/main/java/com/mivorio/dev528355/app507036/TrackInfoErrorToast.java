/*
 * Runnable that, when run, removes dialog 3 from its owner and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio603978 owner;

    TrackInfoErrorToast(Audio603978 audio603978) {
        super();
        owner = audio603978;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
