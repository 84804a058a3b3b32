/*
 * Failure runnable for Audio603964 that closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, using outer as the Context.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603964TrackInfoFailureToast implements Runnable
{
	final Audio603964 outer;


		Audio603964TrackInfoFailureToast(final Audio603964 outer)
		{
			this.outer = outer;
		}


	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		// Removes dialog 3 first, then tells the user the track info is unavailable.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
