/*
 * Ends a failed track-info lookup on Audio603946. It removes the dialog identified by
 * GETTING_TRACK_INFO_DIALOG_ID before the error toast appears.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the track info.
 */
final class Audio603946TrackInfoErrorTask implements Runnable {
	final Audio603946 owner;
	
	Audio603946TrackInfoErrorTask(final Audio603946 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio603946.GETTING_TRACK_INFO_DIALOG_ID);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
