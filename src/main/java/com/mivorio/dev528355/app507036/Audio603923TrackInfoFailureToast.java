/*
 * Failure Runnable for Audio603923 track info. It closes dialog 3, then shows a long toast with
 * the unable_to_get_track_info string, with the activity serving as Context.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603923TrackInfoFailureToast
    implements Runnable
{

    Audio603923TrackInfoFailureToast(Audio603923 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio603923 activity;
}
