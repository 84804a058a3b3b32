package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604073$19 implements Runnable {
   final Audio604073 audio;

   Audio604073$19(Audio604073 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
