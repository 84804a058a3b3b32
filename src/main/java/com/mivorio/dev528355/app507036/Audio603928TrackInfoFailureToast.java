/*
 * Runs when track info can't be obtained: it removes Audio603928's dialog 3, then shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603928TrackInfoFailureToast
  implements Runnable
{
  final Audio603928 activity;
  
  Audio603928TrackInfoFailureToast(Audio603928 activity)
  {
    this.activity = activity;
  }
  
  /**
   * Dialog 3 is removed first.
   */
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
