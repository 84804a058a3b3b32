package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603907$19 implements Runnable {
	final Audio603907 outer;

	Audio603907$19(Audio603907 ref) {
		outer = ref;
	}

	@Override
	public void run() {
		// Dismisses dialog 3 and only shows a toast; dialog 2 is not shown.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
