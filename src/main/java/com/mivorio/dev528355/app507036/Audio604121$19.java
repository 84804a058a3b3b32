package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604121$19 implements Runnable { final Audio604121 this$0;

	Audio604121$19(Audio604121 audio) { this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Dialog 3 is dismissed first; the duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
