/*
 * When run, removes dialog 3 on its Audio603811 activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603811TrackInfoFailureToast implements java.lang.Runnable {
	final com.mivorio.dev528355.app507036.Audio603811 activity;

	Audio603811TrackInfoFailureToast(com.mivorio.dev528355.app507036.Audio603811 activity) {
		this.activity = activity;
	}

	/**
	 * Only dismisses dialog 3 and shows a toast. The displayed track info and showingTrackInfo are
	 * left as they were.
	 */
	@Override
	public final void run() {
		// cancel "retrieving" popup
		this.activity.removeDialog(3);
		// The activity serves as the Context for the toast.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
