package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604017$19
	implements Runnable
{
	Audio604017$19(Audio604017 owner)
	{
		this.owner = owner;
	}

	final Audio604017 owner;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
