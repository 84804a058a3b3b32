/*
 * Failure callback for an Audio603892 screen: it closes dialog 3 and shows a long toast, and
 * leaves every track-info field as it was.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603892TrackInfoFailureToast implements Runnable {

	final private Audio603892 owner;

	Audio603892TrackInfoFailureToast(Audio603892 activity) {
		owner = activity;
		
	}
	
	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast instead of track info.
		owner.removeDialog(3);
		// The owner activity is the toast's context.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}
