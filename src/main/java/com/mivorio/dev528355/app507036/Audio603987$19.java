package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio603987$19 implements Runnable
{

	final Audio603987 outer;

	Audio603987$19( Audio603987 audio603987 )
	{
		outer = audio603987;
	}

	public final void run()
	{
		outer.removeDialog( 3 );
		Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
