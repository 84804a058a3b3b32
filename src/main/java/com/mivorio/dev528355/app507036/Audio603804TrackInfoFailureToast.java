/*
 * Failure callback for Audio603804's track info flow; it ends the flow without dialog 2 and leaves
 * showingTrackInfo and the trackInfo fields untouched.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603804TrackInfoFailureToast implements Runnable {
    final Audio603804 activity;
    
    Audio603804TrackInfoFailureToast(final Audio603804 activity) {
        this.activity = activity;
    }
    
    /**
     * Removes dialog 3 and shows a long toast in place of the info dialog.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The activity is the toast's Context.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
