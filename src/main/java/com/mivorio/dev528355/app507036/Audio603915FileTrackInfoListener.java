/*
 * Callback that receives looked-up track info for one captured item. It copies that info, with the
 * item's own title and description, into the activity's track fields before opening dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio603915FileTrackInfoListener implements TrackInfoListener {
	final Audio603915 audio;
	final AudioItem item;
	
	Audio603915FileTrackInfoListener(Audio603915 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and progress cancelled before dialog 2 is shown.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result writes empty strings instead of leaving the fields as they were, so
		// artist, album and year are never null here.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
        audio.updateTrackLabels();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
