package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a failure toast.
 */
final class Audio603916$19 implements Runnable
{
    final                           Audio603916 this$0;

    @Override
    public final void run()
            {
                this$0.removeDialog(3);
                // A duration of 1 is Toast.LENGTH_LONG.
                Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
            }

    Audio603916$19(Audio603916 this$0) {
        this.this$0 = this$0;
    }
}
