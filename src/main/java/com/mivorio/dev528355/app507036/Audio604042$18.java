package com.mivorio.dev528355.app507036;

final class Audio604042$18
  implements Runnable
{
  final Audio604042 activity;
  final AudioItem item;
  
  Audio604042$18(Audio604042 paramAudio604042, AudioItem paramAudioItem)
  {
    activity = paramAudio604042;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // This follows the same path as a successful lookup but has no track info. Every track field
    // is blanked and only the item's own title and description are shown.
    activity.removeDialog(3);
    Audio604042.clearPreviousInfo(activity);
    Audio604042.stopPlayback(activity);
    activity.itemTitle = item.title;
    activity.trackTitle = "";
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.infoExtra = "";
    activity.itemDescription = item.description;
    Audio604042.refreshTrackDisplay(activity);
    activity.infoLoaded = true;
    activity.showDialog(2);
  }
}
