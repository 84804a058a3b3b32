/*
 * Failure runnable for Audio603879. It removes dialog 3 and shows a long unable_to_get_track_info
 * toast, passing the activity as the toast's Context.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603879TrackInfoFailureToast
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio603879 audio;

    Audio603879TrackInfoFailureToast(Audio603879 activity)
    {
        audio = activity;
    }
}
