package com.mivorio.dev528355.app507036;

final class Audio603876$17 implements TrackInfoListener {
  final Audio603876 activity;
  final AudioItem item;
  
  Audio603876$17(Audio603876 paramAudio603876, AudioItem paramAudioItem) {
    this.activity = paramAudio603876;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // A null result still opens the dialog with the item's title and description. Artist, album
    // and year are set to empty strings rather than null.
    if (paramTrackInfo != null) {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackLabels();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
