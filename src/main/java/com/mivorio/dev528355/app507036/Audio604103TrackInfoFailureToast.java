/*
 * Runnable for a failed track info lookup on Audio604103: it removes GETTING_TRACK_INFO_DIALOG and
 * shows a long toast, with the activity as Context.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604103TrackInfoFailureToast implements Runnable {
	final Audio604103 outer;
	
	Audio604103TrackInfoFailureToast(Audio604103 mainActivity) {
		outer = mainActivity;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, the same as on the paths that do get track info.
		outer.removeDialog(Audio604103.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();               
	}
}
