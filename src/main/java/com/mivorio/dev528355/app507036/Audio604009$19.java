package com.mivorio.dev528355.app507036;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev528355.app507036:
//            Audio604009

final class Audio604009$19
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG. Dialog 3 closes before the toast appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio604009 audio;

    Audio604009$19(Audio604009 audio1)
    {
        audio = audio1;
    }
}
