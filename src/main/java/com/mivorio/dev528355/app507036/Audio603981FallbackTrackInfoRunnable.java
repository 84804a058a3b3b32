/*
 * Runnable bound to one Audio603981 activity and one AudioItem. When run, it closes dialog 3 and
 * opens dialog 2 with only the item's title and description. All other info fields are blank.
 */
package com.mivorio.dev528355.app507036;

final class Audio603981FallbackTrackInfoRunnable
implements Runnable {
	final Audio603981 outer;
	final AudioItem item;

	Audio603981FallbackTrackInfoRunnable(Audio603981 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Fills the same fields as the track-info listener, but with only title and description
		// set and the rest cleared.
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// prepareTrackInfoDialog runs here before any info field is assigned. The file listener
		// calls it only after filling them.
		outer.prepareTrackInfoDialog();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.updateTrackLabels();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
