/*
 * Runs when a track-info lookup on Audio603949 fails. It reads the activity's
 * DIALOG_GETTING_TRACK_INFO field to choose the dialog to remove before the
 * unable_to_get_track_info toast is shown.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603949TrackInfoFailureToast
    implements Runnable
{

    final Audio603949 activity;

    Audio603949TrackInfoFailureToast(Audio603949 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed, then a long toast is shown.
        activity.removeDialog(activity.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
