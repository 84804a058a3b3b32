/*
 * Builds the Audio603878 track-info display from one AudioItem and an optional TrackInfo. Title
 * and description come from the item, and artist, album and year come from the info or become
 * empty strings. Shoutcast is always cleared, and dialog 2 is shown last.
 */
package com.mivorio.dev528355.app507036;

final class Audio603878FileTrackInfoListener implements TrackInfoListener
{
	final Audio603878 owner;
	final AudioItem  item;
	
	
	Audio603878FileTrackInfoListener (Audio603878 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
    /**
     * Dialog 3 is removed before dialog 2 is shown. A null info blanks artist, album and year so
     * that no values from the previous track remain.
     */
    @Override
    public final void onTrackInfo (TrackInfo info) {
        owner.removeDialog(3);
        // Reset comes before any field write, so the values set below are final when
        // updateTrackLabels runs.
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // For example, info with artist A, album B and year C yields those three values; a null
        // info yields three empty strings.
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackLabels();
        owner.showingTrackInfo = true;
        // This is called only after every track field and showingTrackInfo have been assigned.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
