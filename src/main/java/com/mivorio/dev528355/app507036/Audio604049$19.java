package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying track info is unavailable.
 */
final class Audio604049$19 implements Runnable
{
    final Audio604049 this$0;

    Audio604049$19(Audio604049 this$0)
    {
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
