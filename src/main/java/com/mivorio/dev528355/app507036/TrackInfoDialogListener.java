/*
 * Fills Audio604109's track-info fields from the audio item and the received TrackInfo, refreshes
 * the labels, and then shows the track-info dialog.
 */
package com.mivorio.dev528355.app507036;

final class TrackInfoDialogListener implements TrackInfoListener {
	final Audio604109 outer;
	final AudioItem item;
	
	TrackInfoDialogListener(Audio604109 outer, AudioItem item) {
    		this.outer = outer;
    		this.item = item;
    		}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    		// The fields are all set before updateTrackLabels is called. Here
    		// prepareTrackInfoDialog runs after that refresh, not before it.
    		outer.removeDialog(3);
			outer.resetTrackInfo();
			outer.trackInfoTitle = item.title;
			// A null TrackInfo sets artist, album and year to empty strings, so values from an
			// earlier track are not shown.
			if (trackInfo != null) {
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
				}
			else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
				}
			// This listener always leaves the Shoutcast field blank.
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.updateTrackLabels();
			outer.showingTrackInfo = true;
			outer.prepareTrackInfoDialog();
			outer.showDialog(2);
    }
}
