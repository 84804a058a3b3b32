/*
 * Implements Runnable; when run, it dismisses the owner's dialog with id 3 and shows a long toast
 * saying track info could not be obtained.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio603939 owner;

	TrackInfoFailedRunnable(Audio603939 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
