/*
 * Fallback for one item when no track info is available. It closes dialog 3, resets and prepares
 * the dialog, fills the fields from the item alone and shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev528355.app507036;

final class Audio604083FallbackTrackInfoRunnable implements Runnable {
	Audio604083FallbackTrackInfoRunnable(Audio604083 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	/**
	 * Shows the item's own title and description with empty artist, album, year and Shoutcast
	 * fields.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		
		outer.resetTrackInfo();
		// Called before any field is written here, whereas the file listener calls it after the
		// fields, labels and flag.
		outer.prepareTrackInfoDialog();
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast= "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackLabels();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	    
	}
	/** Reference to the Activity and AudioItem so callback can refer back to classes */
	private final Audio604083 outer;
	private final AudioItem item;
}
