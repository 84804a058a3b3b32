package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604100$19 implements Runnable {

	final Audio604100 outer;
Audio604100$19(Audio604100 audio604100) {
    this.outer = audio604100;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
