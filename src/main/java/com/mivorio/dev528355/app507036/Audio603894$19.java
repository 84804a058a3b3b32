package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603894$19
  implements Runnable
{
  final Audio603894 outer;

  Audio603894$19(Audio603894 outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
