package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio604105$19 implements Runnable {

        final Audio604105 activity;

        Audio604105$19(Audio604105 activity)
        {
        	this.activity = activity;
        }

        @Override
		public void run()
        {
        	activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
