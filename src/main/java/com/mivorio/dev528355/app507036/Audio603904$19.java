package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603904$19
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first, then the user is told no track info is available.
        Toast.makeText(audio, com.mivorio.dev528355.app507036.R.string.unable_to_get_track_info, 1).show();
    }

    final Audio603904 audio;

    Audio603904$19(Audio603904 audio603904)
    {
        audio = audio603904;
    }
}
