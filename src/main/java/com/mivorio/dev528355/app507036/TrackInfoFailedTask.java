/*
 * Closes the waiting dialog and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	final Audio603823 activity;
	
	TrackInfoFailedTask(Audio603823 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// dialog 3: waiting dialog
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
