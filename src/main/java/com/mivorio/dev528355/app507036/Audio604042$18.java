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
    activity.resetTrackInfo();
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoTrackTitle = "";
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackLabels();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
