package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603851$19 implements Runnable {
	final Audio603851 outer;
	
	Audio603851$19(Audio603851 audio) {
		outer = audio;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
