package com.mivorio.dev528355.app507036;

final class Audio603907$18 implements Runnable {
	final Audio603907 outer;
	final AudioItem item;

	Audio603907$18(Audio603907 ref, AudioItem item) {
		outer = ref;
		this.item = item;
	}
	
	@Override
	public void run() {
		// Same result as the track-info path but with empty metadata. Here the view refreshes
		// before the fields are filled.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoGenre = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoUrl = item.uri;
		outer.updateTrackLabels();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
