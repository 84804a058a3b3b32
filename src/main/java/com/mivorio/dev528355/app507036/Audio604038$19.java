package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604038$19
    implements Runnable
{

    final Audio604038 this$0;

    Audio604038$19(Audio604038 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3, then reports the failure in a toast.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
