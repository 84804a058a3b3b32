/*
 * Runnable that, when run on an Audio604107, removes dialog 3 and then shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of the info dialog.
 */
final class Audio604107TrackInfoErrorRunnable implements Runnable {
    final Audio604107 activity;

    Audio604107TrackInfoErrorRunnable(Audio604107 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
