/*
 * Runnable that removes PROGRESS_DIALOG on the Audio603814 activity and then shows
 * unable_to_get_track_info as a long toast. No track-info field is touched.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603814TrackInfoFailureToast implements Runnable {
    final Audio603814 outer;
    
    Audio603814TrackInfoFailureToast(final Audio603814 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(Audio603814.PROGRESS_DIALOG);
        // Removes dialog 3 and reports the failure in a toast.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
