/*
 * Runnable for when track info cannot be obtained: it removes dialog 3 on the Audio604097 activity
 * and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604097TrackInfoFailedRunnable implements Runnable {
	final private Audio604097 activity;

	Audio604097TrackInfoFailedRunnable(final Audio604097 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Closes dialog 3 first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
