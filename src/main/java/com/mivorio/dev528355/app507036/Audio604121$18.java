package com.mivorio.dev528355.app507036;

final class Audio604121$18 implements Runnable { final AudioItem val$item; final Audio604121 this$0;

	Audio604121$18(Audio604121 audio, AudioItem item) { this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// This shows the same dialog 2 as the received-info path. Only title and description come
		// from the item; every other field is blank.
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackLabels();
		this.this$0.showingTrackInfo = true;

		this.this$0.showDialog(2);
	}
}
