package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user track info could not be fetched.
 */
final class Audio603834$19 implements Runnable {
	final Audio603834 this$0;
	
	Audio603834$19(Audio603834 audioactivity)
	{
		this$0 = audioactivity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
