/*
 * Runnable for Audio603878 that ends a failed track-info request. It removes dialog 3 and shows
 * the unable_to_get_track_info string in a long toast, with the owner as the Context.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Failure path that dismisses dialog 3 and shows a toast.
 */
final class Audio603878TrackInfoFailureToast implements Runnable
{
	final Audio603878 owner;
	
	Audio603878TrackInfoFailureToast (Audio603878 owner) {
		this.owner = owner;
	}
    

        @Override
        @SuppressWarnings("deprecation")
		public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

}
