package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603928$19
  implements Runnable
{
  final Audio603928 this$0;
  
  Audio603928$19(Audio603928 activity)
  {
    this$0 = activity;
  }
  
  /**
   * Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
