package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604108$19
    implements Runnable
{

    final Audio604108 audio;

    Audio604108$19(Audio604108 audio1)
    {
        audio = audio1;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
