package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
    final class Audio604059$19
    implements Runnable
{
    Audio604059$19(Audio604059 audio)
    {
        owner = audio;
    }
   
    final Audio604059 owner;

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the message is shown.
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
