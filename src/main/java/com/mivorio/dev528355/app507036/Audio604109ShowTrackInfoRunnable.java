/*
 * Fallback for Audio604109 that removes dialog 3, resets the track fields and opens dialog 2 with
 * only the captured item's title and description.
 */
package com.mivorio.dev528355.app507036;

final class Audio604109ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
    final Audio604109 outer;
	
	Audio604109ShowTrackInfoRunnable(Audio604109 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void run() {
		// This shows the dialog with only the item's title and description. Every other field is
		// set to an empty string before updateTrackLabels.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// prepareTrackInfoDialog runs before any field is filled and before showingTrackInfo is
		// set.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackLabels();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
