/*
 * Fills the Audio603830 activity's track fields for one item when its track info arrives, then
 * swaps dialog 3 for dialog 2. The activity holds all the state: this listener only writes its
 * fields and calls its methods, in a fixed order. That order is remove, reset, fill, update
 * labels, set the flag, prepare, show.
 */
package com.mivorio.dev528355.app507036;

final class Audio603830FileTrackInfoListener implements TrackInfoListener {

    Audio603830  outer;

    final AudioItem item;

    Audio603830FileTrackInfoListener(  final Audio603830 parent, final AudioItem item ) {

        outer = parent;
        this.item = item;
    }

    
    @Override
    public final void onTrackInfo( final TrackInfo trackInfo ) {

        // Dialog 3 is removed before dialog 2 is shown with the new details.
        outer.removeDialog(3);
        
        outer.resetTrackInfo();
        
        outer.trackTitle = item.title;
        
        // A null result blanks artist, album and year rather than storing nulls; title and
        // description always come from the item.
        if(trackInfo == null) {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        else {
            // The track info's values are copied as they are, so a null artist inside a non-null
            // TrackInfo is stored as null.
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        }
        
        // The shoutcast field is always cleared for these tracks.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        
        outer.updateTrackLabels();
        
        // The flag is true before prepareTrackInfoDialog and showDialog(2) run, so both see it
        // set.
        outer.showingTrackInfo = true;
        
        outer.prepareTrackInfoDialog();
        
        outer.showDialog( 2 );
    }
}
