package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604061$19 implements Runnable {
	final Audio604061 owner;

	Audio604061$19(Audio604061 audio604061) {
		owner = audio604061;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
