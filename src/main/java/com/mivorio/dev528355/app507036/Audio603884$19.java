package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the unable_to_get_track_info toast instead of dialog 2.
 */
final class Audio603884$19 implements Runnable
{
    final Audio603884 audio;
    
    Audio603884$19(Audio603884 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
