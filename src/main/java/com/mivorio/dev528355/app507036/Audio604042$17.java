package com.mivorio.dev528355.app507036;

final class Audio604042$17
  implements TrackInfoListener
{
  final Audio604042 activity;
  final AudioItem item;
  
  Audio604042$17(Audio604042 paramAudio604042, AudioItem paramAudioItem)
  {
    activity = paramAudio604042;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before the info dialog 2 is shown.
    activity.removeDialog(3);
    Audio604042.clearPreviousInfo(activity);
    activity.itemTitle = item.title;
    // Null info leaves the track fields as empty strings, so the display never shows the previous
    // item's values.
    if (paramTrackInfo != null)
    {
      activity.trackTitle = paramTrackInfo.title;
      activity.trackArtist = paramTrackInfo.artist;
      activity.trackAlbum = paramTrackInfo.album;
    }
    else
    {
      activity.trackTitle = "";
      activity.trackArtist = "";
      activity.trackAlbum = "";
    }
    activity.infoExtra = "";
    activity.itemDescription = item.description;
    Audio604042.refreshTrackDisplay(activity);
    // infoLoaded is set only after the display has been refreshed with the new values.
    activity.infoLoaded = true;
    Audio604042.stopPlayback(activity);
    activity.showDialog(2);
  }
}
