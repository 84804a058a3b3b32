/*
 * Runnable for when track info for Audio604095 cannot be obtained: it only closes the loading
 * dialog and tells the user.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

	final class Audio604095TrackInfoFailureToast implements Runnable
	{
		final Audio604095 outer;

	    Audio604095TrackInfoFailureToast(Audio604095 activity)
	    {
	    	this.outer = activity;
	    }

		/**
		 * Closes the loading dialog and shows a long toast saying track info is unavailable.
		 */
		@Override
		public final void run()
		{
            // 3 is the loading dialog
            this.outer.removeDialog(3);
            // The activity itself is the Context for the toast.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            return;
		}
	}
