package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603818$19 implements java.lang.Runnable {

	final Audio603818 owner;

	Audio603818$19(Audio603818 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, 1);
		toast.show();
	}
	
}
