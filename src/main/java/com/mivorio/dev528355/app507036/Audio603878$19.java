package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Failure path that dismisses dialog 3 and shows a toast, where 1 equals Toast.LENGTH_LONG.
 */
final class Audio603878$19 implements Runnable
{
	final Audio603878 owner;
	
	Audio603878$19 (Audio603878 owner) {
		this.owner = owner;
	}
    

        @Override
        @SuppressWarnings("deprecation")
		public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
        }

}
