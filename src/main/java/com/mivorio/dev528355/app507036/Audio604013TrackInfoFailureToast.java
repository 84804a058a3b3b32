/*
 * Failure runnable for Audio604013 that holds only the activity. It touches no trackInfo field and
 * leaves showingTrackInfo as it was, so earlier values stay set.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

    final class Audio604013TrackInfoFailureToast implements Runnable {
    	final Audio604013 activity;
    	
    	Audio604013TrackInfoFailureToast(Audio604013 ctx)
    	{
    		activity = ctx;
    	}
    	
				@Override
				public void run() {
					// Closes dialog 3 and shows a long toast instead of the track info dialog.
					activity.removeDialog(3);
					Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
				}
			}
