/*
 * Failure runnable for Audio603874. It removes dialog 3, then shows the unable_to_get_track_info
 * text as a long toast, using the activity as its Context.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603874TrackInfoFailureToast implements Runnable {

  final Audio603874 activity;

  Audio603874TrackInfoFailureToast(Audio603874 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
