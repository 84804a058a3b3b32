/*
 * Runnable for an Audio603981 activity that closes dialog 3 and shows a long "unable to get track
 * info" toast. It leaves the info fields and showingTrackInfo unchanged.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603981TrackInfoFailureToast
implements Runnable {
	final Audio603981 outer;

	Audio603981TrackInfoFailureToast(Audio603981 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
