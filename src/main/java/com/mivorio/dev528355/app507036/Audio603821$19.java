package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603821$19
    implements Runnable
{

    Audio603821$19(Audio603821 audio603821)
    {
        this_Audio603821 = audio603821;
    }

    @Override
    public final void run()
    {
        this_Audio603821.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; the dialog is removed before the message is shown.
        Toast.makeText(this_Audio603821, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio603821 this_Audio603821;
}
