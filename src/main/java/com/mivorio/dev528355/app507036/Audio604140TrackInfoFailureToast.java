/*
 * A Runnable that tells the user that track info for Audio604140 could not be obtained: it removes
 * dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604140TrackInfoFailureToast
	implements Runnable
{
    final Audio604140 activity;

    Audio604140TrackInfoFailureToast(Audio604140 audio604140)
    {
        activity = audio604140;
    }

    @Override
    public final void run()
    {
        // Only closes the dialog and shows a toast; the track info panel is not opened.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
