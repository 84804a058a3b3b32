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
    activity.resetTrackInfo();
    activity.trackInfoTitle = item.title;
    // Null info leaves the track fields as empty strings, so the display never shows the previous
    // item's values.
    if (paramTrackInfo != null)
    {
      activity.trackInfoTrackTitle = paramTrackInfo.title;
      activity.trackInfoArtist = paramTrackInfo.artist;
      activity.trackInfoAlbum = paramTrackInfo.album;
    }
    else
    {
      activity.trackInfoTrackTitle = "";
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackLabels();
    // showingTrackInfo is set only after the display has been refreshed with the new values.
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
