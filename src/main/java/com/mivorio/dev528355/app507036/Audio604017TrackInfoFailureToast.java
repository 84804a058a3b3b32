/*
 * Failure runnable for Audio604017. It removes dialog 3 and shows a long toast, leaving the
 * owner's track fields and showingTrackInfo unchanged.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604017TrackInfoFailureToast
	implements Runnable
{
	Audio604017TrackInfoFailureToast(Audio604017 owner)
	{
		this.owner = owner;
	}

	final Audio604017 owner;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
