package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604146$19 implements Runnable {
    final Audio604146 audio;

    Audio604146$19(Audio604146 audio0)
    {
        audio = audio0;
    }

    @Override
    public final void run()
    {
        // Removes dialog 3 and shows a long toast in place of dialog 2. No info fields change.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
