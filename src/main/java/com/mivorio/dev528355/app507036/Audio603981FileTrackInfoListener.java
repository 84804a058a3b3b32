/*
 * Callback bound to one Audio603981 activity and one AudioItem. When track info arrives it closes
 * dialog 3 and resets the activity's info fields. It then fills them from the item and the
 * optional TrackInfo, refreshes the labels and opens dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio603981FileTrackInfoListener
implements TrackInfoListener {
	final Audio603981 outer;
	final AudioItem item;

	Audio603981FileTrackInfoListener(Audio603981 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		// resetTrackInfo runs before every assignment below, so it cannot clear the values written
		// here.
		outer.resetTrackInfo();
		outer.infoTitle = item.title;
		// A null trackInfo still opens dialog 2, with artist, album and year blanked rather than
		// left from an earlier item.
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		// Shoutcast is cleared on both branches, even when track info arrived.
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.updateTrackLabels();
		outer.showingTrackInfo = true;
		// The dialog is prepared only after the fields and showingTrackInfo are set.
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
