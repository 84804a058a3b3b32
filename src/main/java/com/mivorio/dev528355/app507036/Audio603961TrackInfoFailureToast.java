/*
 * Failure path for a track info lookup: removes dialog 3 from the activity, then shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603961TrackInfoFailureToast
	implements Runnable
{

	private final Audio603961 activity;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio603961TrackInfoFailureToast(Audio603961 audio)
	{
		activity = audio;
	}
}
