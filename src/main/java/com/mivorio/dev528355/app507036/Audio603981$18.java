package com.mivorio.dev528355.app507036;

final class Audio603981$18
implements Runnable {
	final Audio603981 outer;
	final AudioItem item;

	Audio603981$18(Audio603981 a, AudioItem object) {
		outer = a;
		item = object;
	}

	@Override
	public final void run() {
		// Fills the same fields as the track-info listener, but with only title and description
		// set and the rest cleared.
		outer.removeDialog(3);
		outer.resetTrackInfo();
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
