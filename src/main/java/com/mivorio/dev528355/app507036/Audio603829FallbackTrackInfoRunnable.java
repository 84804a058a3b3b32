/*
 * Runnable bound to one Audio603829 activity and AudioItem. It resets the track info, fills only
 * the item's title and description, sets showingTrackInfo and shows dialog 2 after removing dialog
 * 3.
 */
package com.mivorio.dev528355.app507036;

final class Audio603829FallbackTrackInfoRunnable implements Runnable {
    final Audio603829 outer;
    final AudioItem item;

    Audio603829FallbackTrackInfoRunnable(Audio603829 activity, AudioItem item) {
	outer = activity;
	this.item = item;
    }
    
    @Override
    public final void run() {
	// Same display as the track info path, but only the title and description come from the item;
	// all other fields are cleared.
	outer.removeDialog(3);
	outer.resetTrackInfo();
	// The dialog is prepared before the fields are assigned.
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
