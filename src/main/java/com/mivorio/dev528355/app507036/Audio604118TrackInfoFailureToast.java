/*
 * Failure callback for Audio604118 that removes dialog 3 and shows a long unable_to_get_track_info
 * toast, without touching the track fields.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604118TrackInfoFailureToast
	implements Runnable
{

	final Audio604118 activity;

	Audio604118TrackInfoFailureToast(Audio604118 mainactivity)
	{
		activity = mainactivity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
