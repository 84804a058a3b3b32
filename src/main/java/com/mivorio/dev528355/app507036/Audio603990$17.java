package com.mivorio.dev528355.app507036;

// called after the selected track's info is available
  final class Audio603990$17 implements TrackInfoListener {
    final Audio603990 me;
    final AudioItem ai;

    Audio603990$17(final Audio603990 me, final AudioItem ai) {
      this.me = me;
      this.ai = ai;
    }
    
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
      me.removeDialog(3);
      me.enableControls();
      me.currentUrl = ai.url;
      // Null track info clears the text fields instead of keeping the previous track's values.
      if (trackInfo != null) {
        me.currentTitle = trackInfo.title;
        me.currentArtist = trackInfo.artist;
        me.currentAlbum = trackInfo.album;
      } else {
        me.currentTitle = "";
        me.currentArtist = "";
        me.currentAlbum = "";
      }
      
      // The description is always cleared, even when track info is available.
      me.currentDescription = "";
      
      me.currentImageUrl = ai.imageUrl;
      me.setupMediaButtonReceiver();
      me.showTrackInfo = true;
      me.resetBottomControlTimer();
      me.showDialog(2);
    }
  }
