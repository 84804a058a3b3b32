/*
 * Track-info callback bound to one Audio603990 activity and one item. It closes dialog 3 and
 * resets the trackInfo fields. It refills them from the item and the optional TrackInfo, refreshes
 * the labels and opens dialog 2.
 */
package com.mivorio.dev528355.app507036;

// called after the selected track's info is available
  final class Audio603990FileTrackInfoListener implements TrackInfoListener {
    final Audio603990 me;
    final AudioItem ai;

    Audio603990FileTrackInfoListener(final Audio603990 me, final AudioItem ai) {
      this.me = me;
      this.ai = ai;
    }
    
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
      me.removeDialog(3);
      // The reset comes before every assignment, so it cannot wipe the values written below.
      me.resetTrackInfo();
      me.trackInfoTitle = ai.title;
      // Null track info clears the text fields instead of keeping the previous track's values.
      if (trackInfo != null) {
        me.trackInfoArtist = trackInfo.artist;
        me.trackInfoAlbum = trackInfo.album;
        me.trackInfoYear = trackInfo.year;
      } else {
        me.trackInfoArtist = "";
        me.trackInfoAlbum = "";
        me.trackInfoYear = "";
      }
      
      // The shoutcast text is always cleared, even when track info is available.
      me.trackInfoShoutcast = "";
      
      me.trackInfoDescription = ai.description;
      me.updateTrackLabels();
      me.showingTrackInfo = true;
      // The dialog is prepared only after the fields and showingTrackInfo are set, the reverse of
      // the fallback runnable's order.
      me.prepareTrackInfoDialog();
      me.showDialog(2);
    }
  }
