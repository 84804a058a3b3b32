package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603919$19 implements Runnable {
  final Audio603919 alpha;

  Audio603919$19(final Audio603919 audio) {
    alpha = audio;
  }

  /**
   * Removes dialog 3 and tells the user with a long toast that the track info could not be
   * obtained.
   */
  @Override
  public final void run() {
    alpha.removeDialog(3);
    Toast.makeText(alpha, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
