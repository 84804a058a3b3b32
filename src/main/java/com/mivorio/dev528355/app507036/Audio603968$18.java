package com.mivorio.dev528355.app507036;

final class Audio603968$18
  implements Runnable
{
  final Audio603968 this$0;
  final AudioItem val$item;

  Audio603968$18(Audio603968 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    // Runs right after the reset, before the fields are filled and before showingTrackInfo is set.
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackLabels();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
