package com.mivorio.dev528355.app507036;

/**
 * Listener for reception of track info.
 *
 */
final class AudioTrackInfoListener implements TrackInfoListener
{
	final Audio603909 owner;
	final AudioItem item;

	AudioTrackInfoListener(Audio603909 audio, AudioItem audioItem)
	{
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the owner's state is updated and dialog 2 is shown.
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.trackInfoTitle = this.item.title;

		// trackInfo may be null; fall back to empty metadata
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoYear = trackInfo.year;
			this.owner.trackInfoAlbum = trackInfo.album;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoYear = "";
			this.owner.trackInfoAlbum = "";
		}
		// The shoutcast field is always cleared, even when trackInfo is present.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackLabels();

		// Unlike AudioTrackRefreshTask, showingTrackInfo and the metadata are set before
		// prepareTrackInfoDialog is called.
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
