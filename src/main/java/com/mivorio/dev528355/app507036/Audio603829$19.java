package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603829$19
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay over the
        // message.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio603829$19(Audio603829 audio603829)
    {
        super();
        outer = audio603829;
    }

    final Audio603829 outer;
}
