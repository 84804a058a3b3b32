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
		// Same steps as AudioTrackInfoListener, but prepareTrackInfoDialog runs before the metadata is
		// assigned.
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();

		this.owner.prepareTrackInfoDialog();

		this.owner.trackInfoTitle = this.item.title;
		// All track metadata is cleared. Only the title and description come from the item.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		this.owner.updateTrackLabels();

		this.owner.showingTrackInfo = true;

		this.owner.showDialog(2);

	}
}
