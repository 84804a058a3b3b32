package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604054$19
	implements Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dismisses dialog 3 and shows a long toast, since 1 is LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	Audio604054$19(Audio604054 audio604054)
	{
		activity = audio604054;
	}

	final Audio604054 activity;
}
