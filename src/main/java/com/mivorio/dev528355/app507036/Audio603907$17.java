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
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		if (value != null) {
			outer.trackInfoArtist = value.artist;
			outer.trackInfoAlbum = value.album;
			outer.trackInfoGenre = value.genre;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoUrl = item.uri;
		outer.updateTrackLabels();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
