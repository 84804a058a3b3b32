/*
 * Runnable ending the track info flow without dialog 2; showingTrackInfo and the trackInfo fields
 * are left as they were.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio603799TrackInfoFailureToast
    implements Runnable
{

    Audio603799TrackInfoFailureToast(Audio603799 activity)
    {
        outer = activity;
    }

    @Override
	public final void run()
    {
        outer.removeDialog(3);
        // The activity serves as the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio603799 outer;
}
