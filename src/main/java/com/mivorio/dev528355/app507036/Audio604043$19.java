package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604043$19 implements Runnable {

	@Override
	public final void run() {
		// Only closes dialog 3 and shows a toast, leaving the info fields as they were.
		outer.removeDialog(3);
		// Couldn't get the track info for some reason
		Toast.makeText(outer,
					R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio604043 outer;
	
	Audio604043$19(Audio604043 m)
	{
		outer = m;
	}
}
