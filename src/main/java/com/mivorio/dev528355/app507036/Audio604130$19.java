package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604130$19
implements Runnable
{
    final Audio604130 this$0;

    Audio604130$19(Audio604130 activity)
    {
        this.this$0 = activity;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
