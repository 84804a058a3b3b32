package com.mivorio.dev528355.app507036;

final class Audio604001$17 implements TrackInfoListener {
	final Audio604001 outer;
	final AudioItem item;
	Audio604001$17(Audio604001 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	@Override
	public void onTrackInfo(TrackInfo track) {
		// Dialog 3 is removed before the track fields are rebuilt.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// Null track info leaves artist, album and genre empty instead of null. Title and URL
		// always come from the item.
		if(track != null) {
			outer.trackInfoArtist = track.artist;
			outer.trackInfoAlbum = track.album;
			outer.trackInfoGenre = track.genre;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoUrl = item.uri;
		outer.updateTrackLabels();
		// This is set only after the view is refreshed, just before dialog 2 opens.
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
