package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604042$19
  implements Runnable
{
  final Audio604042 activity;
  
  Audio604042$19(Audio604042 paramAudio604042)
  {
    activity = paramAudio604042;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dismisses dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
