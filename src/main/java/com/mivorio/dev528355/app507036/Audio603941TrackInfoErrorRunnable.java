/*
 * Handles a failed track-info lookup on Audio603941: it removes dialog 3 and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603941TrackInfoErrorRunnable
  implements Runnable
{

  final Audio603941 activity;

  Audio603941TrackInfoErrorRunnable(Audio603941 activity)
  {

this.activity = activity;

  }


  @Override
  public final void run()
  {
    
activity.removeDialog(3);
    
// Shows a long toast in place of the info dialog after closing dialog 3.
Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
