package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603933$19
    implements Runnable
{
    final Audio603933 this$0;

    Audio603933$19(Audio603933 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);

        Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);

        toast.show();
    }
}
