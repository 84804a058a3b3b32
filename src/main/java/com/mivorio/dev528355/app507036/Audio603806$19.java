package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603806$19
    implements Runnable
{

    final Audio603806 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Removes dialog 3 first; a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio603806$19(Audio603806 audio1)
    {
        audio = audio1;
    }
}
