/*
 * Failure runnable for Audio603898. It holds only the activity, which serves as the toast context,
 * and it changes no track field or showingTrackInfo.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603898TrackInfoFailureToast
	implements Runnable
{
	final Audio603898 activity;

	Audio603898TrackInfoFailureToast(Audio603898 activity)
	{
		this.activity = activity;
	}

    @Override
    public void run()
    {
        // Removes dialog 3 and shows a long toast instead of the track info dialog.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
