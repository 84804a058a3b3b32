/*
 * Failure path for an Audio604005 track-info lookup, kept as a Runnable that holds only the
 * activity. Unlike the success paths, it leaves every trackInfo field and showingTrackInfo
 * unchanged.
 */
package com.mivorio.dev528355.app507036;

final class Audio604005TrackInfoFailureToast
implements Runnable {

	final Audio604005 activity;

	Audio604005TrackInfoFailureToast(Audio604005 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and reports the failure with a long toast instead of showing track
		// info.
		activity.removeDialog(3);
		android.widget.Toast.makeText(activity, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
