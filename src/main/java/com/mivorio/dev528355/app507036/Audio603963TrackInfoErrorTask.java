/*
 * Runs when track info can't be obtained: closes dialog 3 on the Audio603963 instance and then
 * shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

final class Audio603963TrackInfoErrorTask implements Runnable
{
	final Audio603963 audio;

	Audio603963TrackInfoErrorTask(Audio603963 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run() 
	{
		audio.removeDialog(3);
        // The service is the Context here, and the Toast must be shown on a thread with a Looper.
        Toast.makeText(audio, 
         		R.string.unable_to_get_track_info, 
        		Toast.LENGTH_LONG).show();
	}	
}
