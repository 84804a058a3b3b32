package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604081$19
	implements Runnable
{

	Audio604081$19(Audio604081 audio604081)
	{
		audio = audio604081;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	private final Audio604081 audio;
}
