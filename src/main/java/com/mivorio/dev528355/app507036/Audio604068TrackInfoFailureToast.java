/*
 * Failure path of the track-info lookup: it closes dialog 3 and shows a long toast. The label
 * fields and showingTrackInfo are left unchanged.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604068TrackInfoFailureToast implements Runnable {
    
	final Audio604068 activity;
	
	Audio604068TrackInfoFailureToast(Audio604068 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast instead of the info dialog.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	
}
