package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 on the Audio603851 activity, then shows a long
 * unable_to_get_track_info toast.
 */
final class Audio603851TrackInfoFailureToast implements Runnable {
	final Audio603851 outer;
	
	Audio603851TrackInfoFailureToast(Audio603851 audio) {
		outer = audio;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
