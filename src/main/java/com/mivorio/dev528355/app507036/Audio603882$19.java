package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603882$19 implements Runnable {
	final Audio603882 this$0;


	Audio603882$19(Audio603882 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast in place of track info.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
