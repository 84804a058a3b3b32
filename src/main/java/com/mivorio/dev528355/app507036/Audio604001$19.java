package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * This only closes dialog 3 and shows a toast, leaving the track fields unchanged.
 */
final class Audio604001$19 implements Runnable {
	final Audio604001 outer;
	Audio604001$19(Audio604001 audio) {
		this.outer = audio;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
