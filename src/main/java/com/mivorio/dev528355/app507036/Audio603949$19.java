package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603949$19
    implements Runnable
{

    final Audio603949 this$0;

    Audio603949$19(Audio603949 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed, then a long toast (duration 1) is shown.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
