/*
 * A Runnable that, when run, removes the owner's dialog with id 3 and shows a long toast saying
 * track info could not be fetched.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    TrackInfoErrorTask(Audio603902 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio603902 owner;

}
