package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603968$19
  implements Runnable
{
  final Audio603968 this$0;

  Audio603968$19(Audio603968 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
