/*
 * Listener bound to one Audio603994 activity and one AudioItem, called with that item's TrackInfo,
 * which may be null. It rewrites every trackInfo field on the activity from the item and the
 * TrackInfo. It then refreshes the labels, sets showingTrackInfo and opens dialog 2 in place of
 * dialog 3.
 */
package com.mivorio.dev528355.app507036;

/**
 * Fills the track info fields from the item and the optional TrackInfo, then swaps dialog 3 for
 * dialog 2.
 */
final class Audio603994FileTrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Audio603994 audio;
    
    Audio603994FileTrackInfoListener(Audio603994 audio, AudioItem audioItem) {
      this.audio = audio;
      this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      audio.removeDialog(3);

      // resetTrackInfo runs before every assignment, so it cannot clear the values written below.
      audio.resetTrackInfo();
      audio.trackInfoTitle = this.item.title;
      // A null TrackInfo blanks artist, album and year. Title and description always come from the
      // item.
      if (trackInfo != null) {
      	audio.trackInfoArtist = trackInfo.artist;
      	audio.trackInfoAlbum = trackInfo.album;
      	audio.trackInfoYear = trackInfo.year;
      } else {
      	audio.trackInfoArtist = "";
      	audio.trackInfoAlbum = "";
      	audio.trackInfoYear = "";
      }
      // Shoutcast is blanked on both branches, even when TrackInfo is present.
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = this.item.description;
      // The fields must be updated before showDialog(2) so the dialog shows them.
      audio.updateTrackLabels();
      // showingTrackInfo is true before prepareTrackInfoDialog and showDialog(2) are reached.
      audio.showingTrackInfo = true;
      audio.prepareTrackInfoDialog();
      audio.showDialog(2);
    }
  }
