package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603835$19
    implements Runnable
{

    Audio603835$19(Audio603835 audio603835)
    {
        owner = audio603835;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio603835 owner;
}
