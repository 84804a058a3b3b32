package com.mivorio.dev528355.app507036;

final class Audio603928$18
  implements Runnable
{
  final Audio603928 this$0;
  final AudioItem val$item;
  
  Audio603928$18(Audio603928 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  /**
   * Fills the fields as the listener does when there is no track info: title and description from
   * the item, every other field blank.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.prepareTrackInfoDialog();
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    this$0.updateTrackLabels();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
