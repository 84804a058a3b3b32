/*
 * Failure runnable for Audio604021. It removes dialog 3, then shows a long toast, and changes no
 * trackInfo field and not showingTrackInfo.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604021TrackInfoErrorRunnable implements Runnable {
   final Audio604021 owner;

   Audio604021TrackInfoErrorRunnable(Audio604021 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
