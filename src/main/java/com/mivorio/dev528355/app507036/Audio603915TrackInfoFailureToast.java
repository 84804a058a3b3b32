/*
 * Failure Runnable that removes dialog 3, then shows a long toast with the
 * unable_to_get_track_info string, using the activity as Context.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603915TrackInfoFailureToast implements Runnable {
	final Audio603915 audio;
	
	Audio603915TrackInfoFailureToast(Audio603915 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
	}
}
