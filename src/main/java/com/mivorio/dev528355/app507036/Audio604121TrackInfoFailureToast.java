/*
 * Failure callback for Audio604121: it removes dialog 3 and shows a long unable_to_get_track_info
 * toast, and no track fields change.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio604121TrackInfoFailureToast implements Runnable { final Audio604121 activity;

	Audio604121TrackInfoFailureToast(Audio604121 audio) { this.activity = audio;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Dialog 3 is dismissed first.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
