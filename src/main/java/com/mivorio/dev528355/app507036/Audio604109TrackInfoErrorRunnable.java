/*
 * Failure callback for Audio604109: it changes no track fields and opens no info dialog; it only
 * removes dialog 3 and shows a long error toast.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604109TrackInfoErrorRunnable implements Runnable {
    final Audio604109 outer;
	
	Audio604109TrackInfoErrorRunnable(Audio604109 outer) {
		this.outer = outer;
	}
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so it does not stay on screen after the failure.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
