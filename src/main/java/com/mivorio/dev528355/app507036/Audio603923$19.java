package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603923$19
    implements Runnable
{

    Audio603923$19(Audio603923 audio603923)
    {
        activity = audio603923;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio603923 activity;
}
