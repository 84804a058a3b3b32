package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603981$19
implements Runnable {
	final Audio603981 outer;

	Audio603981$19(Audio603981 a) {
		outer = a;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The literal 1 equals Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
