package com.mivorio.dev528355.app507036;

import android.widget.Toast;

// Reports that the track info could not be retrieved
final class Audio604063$19
   implements Runnable
{

    Audio604063$19(Audio604063 owner)
    {
        audio = owner;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 has already been removed.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio604063 audio;
}
