package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604085$19 implements Runnable {
	final Audio604085 activity;

	Audio604085$19(Audio604085 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
