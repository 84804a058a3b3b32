/*
 * Runnable bound to one Audio603990 activity and the item to play. It closes dialog 3, resets the
 * fields and prepares the dialog. It then takes title and description from the item, blanks the
 * other fields and opens dialog 2.
 */
package com.mivorio.dev528355.app507036;

  /**
   * Same steps as Audio603990FileTrackInfoListener with no track info, so every text field is set to empty.
   */
  final class Audio603990FallbackTrackInfoRunnable implements Runnable {
    final Audio603990 me;
    final AudioItem aiToPlay;
    
    Audio603990FallbackTrackInfoRunnable(final Audio603990 me, final AudioItem aiToPlay) {
      this.me = me;
      this.aiToPlay = aiToPlay;
    }
  
    @Override
    public final void run() {
      me.removeDialog(3);
      me.resetTrackInfo();
      me.prepareTrackInfoDialog();
      
      me.trackInfoTitle = aiToPlay.title;
      // The chained assignment is evaluated right to left, so all four fields get the same empty
      // string.
      me.trackInfoArtist = me.trackInfoAlbum = me.trackInfoYear = me.trackInfoShoutcast = "";
      me.trackInfoDescription = aiToPlay.description;
      me.updateTrackLabels();
      me.showingTrackInfo = true;
      // showingTrackInfo is set true just before dialog 2 is shown.
      me.showDialog(2);
    }
  }
