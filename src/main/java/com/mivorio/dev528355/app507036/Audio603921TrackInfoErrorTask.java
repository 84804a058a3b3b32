/*
 * Failure Runnable for Audio603921 track info. It removes dialog 3, then shows a long toast with
 * the unable_to_get_track_info string, using the activity as Context.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603921TrackInfoErrorTask implements Runnable {
    final Audio603921 activity;

    Audio603921TrackInfoErrorTask(Audio603921 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast appears.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
