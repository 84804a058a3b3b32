package com.mivorio.dev528355.app507036;

final class Audio603882$17 implements TrackInfoListener {
	final AudioItem val$item;
	final Audio603882 this$0;


	Audio603882$17(Audio603882 this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Removes dialog 3 before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.trackInfoTitle = val$item.title;

		// A null info leaves artist, album and year empty rather than null.
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description;
		// Fields are filled and views refreshed before the flag is set and dialog 2 is shown.
		this.this$0.updateTrackLabels();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
