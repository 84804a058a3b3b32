package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603811$19 implements java.lang.Runnable {
	final com.mivorio.dev528355.app507036.Audio603811 this$0;

	Audio603811$19(com.mivorio.dev528355.app507036.Audio603811 audio603811) {
		this.this$0 = audio603811;
	}

	/**
	 * Only dismisses dialog 3 and shows a toast. The displayed track info and showingTrackInfo are
	 * left as they were.
	 */
	@Override
	public final void run() {
		// cancel "retrieving" popup
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
