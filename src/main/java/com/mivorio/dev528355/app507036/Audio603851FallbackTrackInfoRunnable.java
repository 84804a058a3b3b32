/*
 * Shows the item's title and description on the Audio603851 activity when no track info exists. It
 * closes dialog 3 and empties the other fields before opening dialog 2.
 */
package com.mivorio.dev528355.app507036;

/**
 * Fallback that shows only the item's own title and description, with the other fields blank.
 */
final class Audio603851FallbackTrackInfoRunnable implements Runnable {
	final Audio603851 outer;
	final AudioItem item;
	
	Audio603851FallbackTrackInfoRunnable(Audio603851 audio, AudioItem audioitem) {
		outer = audio;
		item = audioitem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.prepareTrackInfoDialog();
		// All fields must be set before showDialog(2) builds the dialog.
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		// updateTrackLabels runs after every field is written and before showingTrackInfo becomes
		// true.
		outer.updateTrackLabels();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
