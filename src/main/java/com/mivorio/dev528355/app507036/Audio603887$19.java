package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603887$19
    implements Runnable
{

    Audio603887$19(Audio603887 audio603887)
    {
        owner = audio603887;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first. The 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1)
            .show();
    }

    final Audio603887 owner;
}
