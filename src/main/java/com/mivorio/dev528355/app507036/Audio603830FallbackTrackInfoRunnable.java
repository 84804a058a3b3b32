/*
 * Shows details for an item when no track info is available. It closes dialog 3 and resets the
 * Audio603830 activity's track fields. It copies title and description from the item, sets artist,
 * album, year and shoutcast to empty strings and opens dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio603830FallbackTrackInfoRunnable implements Runnable {

    Audio603830  outer;

    final AudioItem item;

    Audio603830FallbackTrackInfoRunnable(  final Audio603830 parent, final AudioItem item ) {

        outer = parent;
        this.item = item;
    }

    
    @Override
    public final void run( ) {

        outer.removeDialog(3);
        
        outer.resetTrackInfo();
        
        // prepareTrackInfoDialog runs right after resetTrackInfo, before the title and description
        // are set; only updateTrackLabels sees the new values.
        outer.prepareTrackInfoDialog();
        
        outer.trackTitle = item.title;
        
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";

        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        
        outer.updateTrackLabels();
        
        // The flag is set only after the labels are updated and just before dialog 2 is requested.
        outer.showingTrackInfo = true;
        
        outer.showDialog( 2 );

    }
}
