package com.mivorio.dev528355.app507036;

final class Audio603907$17 implements TrackInfoListener {
	final Audio603907 outer;
	final AudioItem item;

	Audio603907$17(Audio603907 ref, AudioItem item) {
		outer = ref;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo value) {
		// Dialog 3 is removed before dialog 2 is shown. Null info gives empty strings, not nulls,
		// for artist, album and genre.
		outer.removeDialog(3);
		Audio603907.clearTrackFields(outer);
		outer.title = item.title;
		if (value != null) {
			outer.artist = value.artist;
			outer.album = value.album;
			outer.genre = value.genre;
		} else {
			outer.artist = "";
			outer.album = "";
			outer.genre = "";
		}
		
		outer.comment = "";
		outer.path = item.path;
		Audio603907.populateFields(outer);
		outer.infoLoaded = true;
		Audio603907.refreshView(outer);
		outer.showDialog(2);
	}
}
