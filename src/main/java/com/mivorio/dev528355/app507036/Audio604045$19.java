package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * On failure, this closes dialog 3 and shows a long toast.
 */
final class Audio604045$19 implements Runnable
{

    final Audio604045 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio604045$19(Audio604045 audio604045)
    {
        activity = audio604045;
       
    }
}
