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
		Audio603909.access$4900(this.owner);
		this.owner.currentFile = this.item.uri;

		// trackInfo may be null; fall back to empty metadata
		if (trackInfo != null)
		{
			this.owner.currentArtist = trackInfo.artist;
			this.owner.currentTitle = trackInfo.title;
			this.owner.currentAlbum = trackInfo.album;
		}
		else
		{
			this.owner.currentArtist = "";
			this.owner.currentTitle = "";
			this.owner.currentAlbum = "";
		}
		// Album artist is always cleared, even when trackInfo is present.
		this.owner.currentAlbumArtist = "";
		this.owner.currentDescription = this.item.description;
		Audio603909.access$4700(this.owner);

		// Unlike AudioTrackRefreshTask, playPending and the metadata are set before access$5100 is
		// called.
		this.owner.playPending = true;
		Audio603909.access$5100(this.owner);
		this.owner.showDialog(2);
	}
}
