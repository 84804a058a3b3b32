/*
 * Failure runnable for Audio604023 that holds only the activity. It writes no track field and
 * leaves showingTrackInfo as it was.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604023TrackInfoFailureToast
  implements Runnable
{
  final Audio604023 activity;
  
  Audio604023TrackInfoFailureToast(Audio604023 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Closes dialog 3, then shows a long toast.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
