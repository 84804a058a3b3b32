/*
 * Copies a track info result for one item into the Audio604103 track info fields and swaps
 * GETTING_TRACK_INFO_DIALOG for TRACK_INFO_DIALOG. The item supplies the title and description,
 * and the result supplies artist, album and year.
 */
package com.mivorio.dev528355.app507036;

final class Audio604103FileTrackInfoListener implements TrackInfoListener {
	final Audio604103 outer;
	final AudioItem item;
	
	Audio604103FileTrackInfoListener(Audio604103 mainActivity, AudioItem audioItem) {
		outer = mainActivity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo aTrackInfo) {
		outer.removeDialog(Audio604103.GETTING_TRACK_INFO_DIALOG);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null result clears artist, album and year to empty strings, so values from the
		// previous track are not shown.
		if (aTrackInfo != null) {
			outer.trackInfoArtist = aTrackInfo.artist;
			outer.trackInfoAlbum = aTrackInfo.album;
			outer.trackInfoYear = aTrackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Emptied whether or not aTrackInfo is null.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Labels are refreshed before showingTrackInfo is set; the playback views are refreshed
		// after it.
		outer.updateTrackLabels();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		// Shown only after every field, the labels and the flag are updated.
		outer.showDialog(Audio604103.TRACK_INFO_DIALOG);
	}
}
