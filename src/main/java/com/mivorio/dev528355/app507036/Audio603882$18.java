package com.mivorio.dev528355.app507036;

final class Audio603882$18 implements Runnable {
	final AudioItem val$item;
	final Audio603882 this$0;


	Audio603882$18(Audio603882 this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void run() {
		// This fallback shows the item's title and description, with every other track field
		// empty.
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description;
		// Views are refreshed after the fields are set, so the dialog shows them.
		this.this$0.updateTrackLabels();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
