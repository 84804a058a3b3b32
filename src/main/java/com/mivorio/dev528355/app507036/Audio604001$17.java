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
		Audio604001.resetTrackState(outer);
		outer.trackName = item.title;
		// Null track info leaves artist, album and genre empty instead of null. Title and URL
		// always come from the item.
		if(track != null) {
			outer.trackArtist = track.artist;
			outer.trackAlbum = track.album;
			outer.trackGenre = track.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackUrl = item.url;
		Audio604001.refreshTrackView(outer);
		// This is set only after the view is refreshed, just before dialog 2 opens.
		outer.trackInfoLoaded = true;
		Audio604001.clearTrackNotice(outer);
		outer.showDialog(2);
	}
}
