/*
 * Runnable for an Audio603990 activity that closes dialog 3 and shows a long toast from the
 * unable_to_get_track_info string resource.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

// called when the selected track's info cannot be determined
  final class Audio603990TrackInfoFailureToast implements Runnable {
    final Audio603990 me;
    
    Audio603990TrackInfoFailureToast(final Audio603990 me) {
      this.me = me;
    }
  
    @Override
    public final void run() {
      // Only the dialog is removed. Controls and the current track fields are left unchanged.
      me.removeDialog(3);
      // The activity serves as the toast's Context.
      Toast.makeText(me, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
