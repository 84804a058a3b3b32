package com.mivorio.dev528355.app507036;

final class Audio603928$17
  implements TrackInfoListener
{
  final Audio603928 this$0;
  final AudioItem val$item;
  
  Audio603928$17(Audio603928 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  /**
   * Title and description always come from the item. With null track info, artist, album and year
   * are blanked so none carries over from an earlier track.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.trackTitle = val$item.title;
    if (trackInfo != null)
    {
      this$0.trackArtist = trackInfo.artist;
      this$0.trackAlbum = trackInfo.album;
      this$0.trackYear = trackInfo.year;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    this$0.updateTrackLabels();
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
