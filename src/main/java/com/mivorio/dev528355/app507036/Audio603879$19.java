package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603879$19
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first; 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio603879 audio;

    Audio603879$19(Audio603879 audio1)
    {
        audio = audio1;
    }
}
