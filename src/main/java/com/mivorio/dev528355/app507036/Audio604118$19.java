package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604118$19
	implements Runnable
{

	final Audio604118 this$0;

	Audio604118$19(Audio604118 mainactivity)
	{
		this$0 = mainactivity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dialog 3 is removed first. The 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
