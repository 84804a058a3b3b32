/*
 * Failure Runnable for track info on an Audio603916. The activity itself is the toast's Context,
 * and the message stays up for Toast.LENGTH_LONG.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a failure toast.
 */
final class Audio603916TrackInfoFailureToast implements Runnable
{
    final                           Audio603916 activity;

    @Override
    public final void run()
            {
                activity.removeDialog(3);
                Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }

    Audio603916TrackInfoFailureToast(Audio603916 activity) {
        this.activity = activity;
    }
}
