/*
 * Runnable that removes dialog 3 on an Audio603827 activity and shows unable_to_get_track_info as
 * a long toast, without changing any track-info field.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603827TrackInfoFailureToast implements Runnable {
    final Audio603827 activity;

    Audio603827TrackInfoFailureToast(Audio603827 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
