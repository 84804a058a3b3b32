package com.mivorio.dev528355.app507036;

/**
 * When track info arrives, fills the info fields from the item and the result, then shows dialog
 * 2.
 */
final class Audio603950$17 implements TrackInfoListener {
	private final Audio603950 audio;

	private final AudioItem item;

	Audio603950$17(final Audio603950 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;

	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		// A null result still shows the dialog. Artist, album and genre are blanked so values from
		// an earlier track do not remain.
		if ( trackInfo != null ) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoGenre = trackInfo.genre;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoGenre = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackLabels();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog( 2 );
	}
}
