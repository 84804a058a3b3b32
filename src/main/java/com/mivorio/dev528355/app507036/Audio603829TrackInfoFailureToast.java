/*
 * Runnable that closes dialog 3 on the Audio603829 activity it holds, then shows a long toast with
 * the unable_to_get_track_info string.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603829TrackInfoFailureToast
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first so it does not stay over the
        // message.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio603829TrackInfoFailureToast(Audio603829 activity)
    {
        super();
        outer = activity;
    }

    final Audio603829 outer;
}
