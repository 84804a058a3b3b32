package com.mivorio.dev528355.app507036;

final class Audio603811$18 implements java.lang.Runnable {
	final com.mivorio.dev528355.app507036.Audio603811 this$0;

	final com.mivorio.dev528355.app507036.AudioItem val$a;
	Audio603811$18(com.mivorio.dev528355.app507036.Audio603811 audio603811, com.mivorio.dev528355.app507036.AudioItem audioItem) {
		this.this$0 = audio603811;
		this.val$a = audioItem;
	}

	/**
	 * Fallback that shows only the item's own title and description, with every metadata field
	 * blanked. The dialog is hidden before the fields are filled.
	 */
	@Override
	public final void run() {
		// Clear displayed track info
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.prepareTrackInfoDialog();

		// display limited results
		this.this$0.trackInfoTitle = this.val$a.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.updateTrackLabels();

		// and show the info!
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
