/*
 * Failure callback for Audio604077's track-info lookup.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast, leaving the track-info fields untouched.
 */
final class Audio604077TrackInfoErrorRunnable implements Runnable {
        Audio604077TrackInfoErrorRunnable(Audio604077 activity) {
            this.activity = activity;
        }
        
        @Override
        public final void run() {
            // Dialog 3 is removed before the toast, so the failure message is not shown while
            // dialog 3 is still open.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
        
        private final Audio604077 activity;
    }
