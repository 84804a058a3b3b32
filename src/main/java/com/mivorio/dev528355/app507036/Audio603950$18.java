package com.mivorio.dev528355.app507036;

/**
 * Ends in the same state as a null TrackInfo: title and description come from the item, the other
 * fields are blank, and dialog 2 is shown.
 */
final class Audio603950$18 implements Runnable
{
  final Audio603950 audio;

  final AudioItem item;

  Audio603950$18(Audio603950 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoGenre = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackLabels();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
