package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Closes dialog 3, then shows a long toast (duration 1) saying track info could not be obtained.
 */
final class Audio603950$19 implements Runnable
{
  final Audio603950 audio;

  Audio603950$19(Audio603950 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
