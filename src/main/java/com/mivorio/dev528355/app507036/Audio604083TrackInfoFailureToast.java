/*
 * Runnable for a failed track info lookup on Audio604083. It sets no track info fields and leaves
 * showingTrackInfo as it was, so only dialog 3 and the toast are affected.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604083TrackInfoFailureToast implements Runnable {
	Audio604083TrackInfoFailureToast(Audio604083 outer) {
		this.outer = outer;
	}
	/**
	 * Closes dialog 3, as the other callbacks do, then reports by toast that track info could not
	 * be fetched.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	/** Reference to the Activity so callback can refer back to it */
	private final Audio604083 outer;
}
