package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603874$19 implements Runnable {

  final Audio603874 this$0;

  Audio603874$19(Audio603874 audio603874) {
    this$0 = audio603874;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
