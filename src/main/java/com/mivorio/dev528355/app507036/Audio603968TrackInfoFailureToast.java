/*
 * Closes dialog 3 on Audio603968 and then shows a long toast with the unable_to_get_track_info
 * string, with the activity serving as the Context.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603968TrackInfoFailureToast
  implements Runnable
{
  final Audio603968 activity;

  Audio603968TrackInfoFailureToast(Audio603968 audio)
  {
    this.activity = audio;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
