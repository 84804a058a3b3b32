/*
 * Shows a long toast with the unable_to_get_track_info string on the owner activity.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604135ToastRunnable implements Runnable {
    final Audio604135 owner;

    Audio604135ToastRunnable(Audio604135 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dismisses dialog 3 first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
