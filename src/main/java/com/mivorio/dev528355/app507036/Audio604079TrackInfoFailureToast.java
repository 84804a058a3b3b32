/*
 * Runnable for a failed track info lookup: it closes dialog 3 on the activity and shows the
 * unable_to_get_track_info string as a long toast, using the activity as the Context.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Only removes dialog 3 and shows a toast. showingTrackInfo is left unchanged.
 */
final class Audio604079TrackInfoFailureToast implements Runnable {
    private final Audio604079 outer;

    Audio604079TrackInfoFailureToast(Audio604079 outer) {
        this.outer = outer;
    }

                    @Override
                    public void run() {
                        outer.removeDialog(3);
                        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            		}
}
