/*
 * Runnable that shows the track-info dialog for an item with no fetched details: it removes dialog
 * 3, resets the owner's track fields, fills in only the item's title and uri, blanks the rest,
 * then shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audio603825 owner;
	final AudioItem item;

	EmptyTrackInfoRunnable(final Audio603825 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoDescription = "";
		owner.trackInfoUrl = item.uri;
		owner.updateTrackLabels();
		// The flag is set before showDialog, so the owner already reports that track info is
		// showing when the dialog opens.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
