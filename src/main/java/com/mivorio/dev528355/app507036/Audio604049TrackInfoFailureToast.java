/*
 * Failure callback holding only the activity, since no item is needed to report the error.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying track info is unavailable.
 */
final class Audio604049TrackInfoFailureToast implements Runnable
{
    final Audio604049 activity;

    Audio604049TrackInfoFailureToast(Audio604049 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // The toast uses the activity as its context.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
