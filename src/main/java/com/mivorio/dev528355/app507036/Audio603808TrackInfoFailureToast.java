/*
 * Failure callback for Audio603808's track info flow; it ends the flow with a toast and leaves
 * showingTrackInfo and the trackInfo fields untouched.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603808TrackInfoFailureToast implements Runnable {
    final Audio603808 activity;
    
    Audio603808TrackInfoFailureToast(final Audio603808 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed first.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
