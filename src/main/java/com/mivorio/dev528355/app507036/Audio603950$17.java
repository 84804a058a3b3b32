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
		Audio603950.access$4900( this.audio );
		this.audio.infoTitle = this.item.title;
		// A null result still shows the dialog. Artist, album and genre are blanked so values from
		// an earlier track do not remain.
		if ( trackInfo != null ) {
			this.audio.infoArtist = trackInfo.artist;
			this.audio.infoAlbum = trackInfo.album;
			this.audio.infoGenre = trackInfo.genre;
		} else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoGenre = "";
		}
		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;
		Audio603950.access$4700( this.audio );
		this.audio.trackInfoLoaded = true;
		Audio603950.access$5100( this.audio );
		this.audio.showDialog( 2 );
	}
}
