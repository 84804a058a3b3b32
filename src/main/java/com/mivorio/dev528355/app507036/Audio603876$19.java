package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Used when no track info can be fetched: it closes dialog 3 and shows a long toast instead of the
 * info dialog.
 */
final class Audio603876$19 implements Runnable {
  final Audio603876 activity;
  
  Audio603876$19(Audio603876 paramAudio603876) {
    this.activity = paramAudio603876;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(activity,R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
