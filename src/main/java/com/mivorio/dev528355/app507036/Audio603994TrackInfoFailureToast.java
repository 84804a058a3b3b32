/*
 * Runnable for an Audio603994 activity, used when track info cannot be obtained. It closes dialog
 * 3 and shows a long toast. It leaves the trackInfo fields and showingTrackInfo as they were.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio603994TrackInfoFailureToast implements Runnable {
    final Audio603994 audio;
    
    Audio603994TrackInfoFailureToast(Audio603994 audio) {
      this.audio = audio;
    }
    
    @Override
    public final void run() {
      audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
