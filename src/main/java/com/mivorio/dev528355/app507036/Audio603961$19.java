package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603961$19
	implements Runnable
{

	private final Audio603961 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audio603961$19(Audio603961 audio)
	{
		this$0 = audio;
	}
}
