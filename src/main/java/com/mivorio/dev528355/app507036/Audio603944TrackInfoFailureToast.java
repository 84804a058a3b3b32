/*
 * Runs when a track-info lookup on Audio603944 fails: it removes dialog 3, then shows
 * unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603944TrackInfoFailureToast
  implements Runnable
{
  final Audio603944 outer;

  Audio603944TrackInfoFailureToast(Audio603944 activity)
  {
    outer = activity;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
