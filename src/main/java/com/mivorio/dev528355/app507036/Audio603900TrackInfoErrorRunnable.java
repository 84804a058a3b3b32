/*
 * Failure callback built by Audio603900.createTrackInfoFailure. It holds only the activity and
 * leaves the track fields and showingTrackInfo untouched.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603900TrackInfoErrorRunnable implements Runnable
{
	final Audio603900 outer;

	Audio603900TrackInfoErrorRunnable(Audio603900 activity) { outer = activity; }

	public void run()
	{
		// Removes the dialog and shows a long toast instead of the info dialog.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} }
