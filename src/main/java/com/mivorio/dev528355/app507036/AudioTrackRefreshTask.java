package com.mivorio.dev528355.app507036;

/**
 * Starts an item with empty track metadata.
 *
 */
final class AudioTrackRefreshTask implements Runnable 
{
	final Audio603909 owner;
	final AudioItem item;

	AudioTrackRefreshTask(Audio603909 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		// Same steps as AudioTrackInfoListener, but access$5100 runs before the metadata is
		// assigned.
		this.owner.removeDialog(3);
		Audio603909.access$4900(this.owner);

		Audio603909.access$5100(this.owner);

		this.owner.currentFile = this.item.uri;
		// All track metadata is cleared. Only the file and description come from the item.
		this.owner.currentArtist = "";
		this.owner.currentTitle = "";
		this.owner.currentAlbum = "";
		this.owner.currentAlbumArtist = "";
		this.owner.currentDescription = this.item.description;

		Audio603909.access$4700(this.owner);

		this.owner.playPending = true;

		this.owner.showDialog(2);

	}
}
