package com.mivorio.dev528355.app507036;

final class Audio603811$17 implements TrackInfoListener {
	final com.mivorio.dev528355.app507036.Audio603811 this$0;

	final com.mivorio.dev528355.app507036.AudioItem val$a;

	Audio603811$17(com.mivorio.dev528355.app507036.Audio603811 audio603811, com.mivorio.dev528355.app507036.AudioItem audioItem) {
		this.this$0 = audio603811;
		this.val$a = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfoResult) {
		// cancel "retrieving" popup
		this.this$0.removeDialog(3);

		// Clear displayed track info
		this.this$0.resetTrackInfo();

		// display results
		this.this$0.trackInfoTitle = this.val$a.title;
		// A null result blanks artist, album and year, so no values from a previously shown track
		// remain.
		if (trackInfoResult != null) {
			this.this$0.trackInfoArtist = trackInfoResult.artist;
			this.this$0.trackInfoAlbum = trackInfoResult.album;
			this.this$0.trackInfoYear = trackInfoResult.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The shoutcast field is always blanked on this path.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		// Fields are refreshed before showDialog(2), so the dialog opens with this item's data.
		this.this$0.updateTrackLabels();

		// and show the info!
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
