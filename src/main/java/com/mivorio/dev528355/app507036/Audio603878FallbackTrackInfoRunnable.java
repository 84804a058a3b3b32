/*
 * Fallback for Audio603878 when no TrackInfo exists. run() removes dialog 3, resets and prepares
 * the dialog state, and writes the item's title and description with the other fields empty. It
 * then refreshes the labels, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

/**
 * Fallback that shows dialog 2 with the item's title and description and every other track field
 * blank.
 */
final class Audio603878FallbackTrackInfoRunnable implements Runnable
{
	final Audio603878 owner;
	final AudioItem  item;
	
	
	Audio603878FallbackTrackInfoRunnable (Audio603878 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
		@Override
		@SuppressWarnings("deprecation")
		public final void run() {
            owner.removeDialog(3);
            owner.resetTrackInfo();
            // Here the call comes before trackInfoTitle is set to the item's title, the reverse of
            // the TrackInfoListener order.
            owner.prepareTrackInfoDialog();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // The labels refresh only after every field is written, so they show this item despite
            // the early prepare call.
            owner.updateTrackLabels();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

}
