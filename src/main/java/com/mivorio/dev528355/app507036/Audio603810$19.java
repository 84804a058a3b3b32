package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603810$19
    implements Runnable
{

    final Audio603810 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio603810$19(Audio603810 audio603810)
    {
        this$0 = audio603810;
    }
}
