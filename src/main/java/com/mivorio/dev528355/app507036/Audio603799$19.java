package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio603799$19
    implements Runnable
{

    Audio603799$19(Audio603799 audio603799)
    {
        outer = audio603799;
    }

    @Override
	public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio603799 outer;
}
