package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info failed.
 */
final class Audio604076$19 implements Runnable {
	
	final Audio604076 owner;
	
	Audio604076$19(Audio604076 parent)
	{
		owner = parent;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
