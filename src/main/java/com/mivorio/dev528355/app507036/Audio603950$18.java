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
    Audio603950.access$4900(this.audio);
    Audio603950.access$5100(this.audio);
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoGenre = "";
    this.audio.infoComment = "";
    this.audio.infoDescription = this.item.description;
    Audio603950.access$4700(this.audio);
    this.audio.trackInfoLoaded = true;
    this.audio.showDialog(2);
  }
}
