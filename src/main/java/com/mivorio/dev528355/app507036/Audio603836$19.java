package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603836$19 implements Runnable {
	final Audio603836 owner;

	Audio603836$19(Audio603836 audioPlayer) {
		owner = audioPlayer;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed before the toast shows.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
