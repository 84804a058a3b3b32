package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603896$19 implements Runnable {
	private final Audio603896 owner;

	Audio603896$19(final Audio603896 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// This only removes dialog 3 and shows the toast. The track fields and showingTrackInfo are
		// left unchanged.
		final Toast error = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		error.show();
	}

}
