package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604026$19 implements Runnable {

	final Audio604026 owner;
	
	Audio604026$19(Audio604026 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
        // Dialog 3 is removed before the toast appears.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
