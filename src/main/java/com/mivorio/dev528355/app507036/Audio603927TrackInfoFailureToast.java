/*
 * Runs when a track-info lookup fails: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603927TrackInfoFailureToast implements Runnable {
	final Audio603927 activity;

	Audio603927TrackInfoFailureToast(Audio603927 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
