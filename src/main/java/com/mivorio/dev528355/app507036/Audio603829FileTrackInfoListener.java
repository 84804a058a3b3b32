/*
 * Shows track details for one file item once its track info is delivered. It closes dialog 3 and
 * resets the track fields on the Audio603829 activity it holds. It then fills those fields from
 * the item and the optional TrackInfo, refreshes the labels and opens dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio603829FileTrackInfoListener implements TrackInfoListener {
    final Audio603829 outer;
    final AudioItem item;

    Audio603829FileTrackInfoListener(Audio603829 activity, AudioItem item) {
	outer = activity;
	this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
	outer.removeDialog(3);
	// The reset comes before any field is written, so the assignments below are the final values
	// for this item.
	outer.resetTrackInfo();
	outer.trackInfoTitle = item.title;
	// Without track info, artist, album and year are cleared so values from an earlier item do not
	// remain.
	if (trackinfo != null) {
	    outer.trackInfoArtist = trackinfo.artist;
	    outer.trackInfoAlbum = trackinfo.album;
	    outer.trackInfoYear = trackinfo.year;
	} else {
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	}
	outer.trackInfoShoutcast = "";
	// Every field is filled before updateTrackLabels and showDialog(2) run.
	outer.trackInfoDescription = item.description;
	outer.updateTrackLabels();
	outer.showingTrackInfo = true;
	outer.prepareTrackInfoDialog();
	outer.showDialog(2);
    }
}
