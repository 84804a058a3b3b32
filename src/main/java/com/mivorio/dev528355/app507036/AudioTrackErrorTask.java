/*
 * Runnable that removes the owner's dialog 3, then shows a long toast of the
 * unable_to_get_track_info string with the owner as context.
 */
package com.mivorio.dev528355.app507036;

import android.widget.Toast;

/**
 * Reports that track info could not be retrieved.
 *
 */
final class AudioTrackErrorTask implements Runnable 
{
	final Audio603909 owner;


	AudioTrackErrorTask(Audio603909 audio)
	{
		this.owner = audio;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(AudioTrackErrorTask.this.owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
