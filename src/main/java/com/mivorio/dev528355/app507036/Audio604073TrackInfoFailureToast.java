/*
 * Closes dialog 3 and shows a long failure toast when the track-info lookup fails. It leaves all
 * track fields and showingTrackInfo as they were.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604073TrackInfoFailureToast implements Runnable {
   final Audio604073 audio;

   Audio604073TrackInfoFailureToast(Audio604073 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
