package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604023$19
  implements Runnable
{
  final Audio604023 activity;
  
  Audio604023$19(Audio604023 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Closes dialog 3, then shows a long toast (1 is Toast.LENGTH_LONG).
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
