/*
 * Runnable that closes dialog 3 on the Audio603830 activity and shows a long
 * unable_to_get_track_info toast. It leaves all track fields unchanged.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603830TrackInfoFailureToast implements Runnable {

    Audio603830  outer;

    Audio603830TrackInfoFailureToast(  final Audio603830 parent ) {

        outer = parent;
    }

    
    @Override
    public final void run( ) {

        // Dialog 3 is removed first, then the failure is reported with a long toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
