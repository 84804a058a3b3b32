/*
 * For the given Audio603941 and AudioItem, run removes dialog 3 and shows dialog 2 with track info
 * built only from the item's title and description. It clears the artist, album, year and
 * shoutcast fields and sets showingTrackInfo.
 */
package com.mivorio.dev528355.app507036;

final class TrackInfoFallbackRunnable
  implements Runnable
{

  final Audio603941 activity;
  final AudioItem item;

  TrackInfoFallbackRunnable(Audio603941 audio603941, AudioItem audioitem)
  {

activity = audio603941;
item = audioitem;

  }


  @Override
  public final void run()
  {
    
activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    
activity.trackInfoArtist = "";
    
activity.trackInfoAlbum = "";
    
activity.trackInfoYear = "";
    
activity.trackInfoShoutcast = "";
    
activity.trackInfoDescription = item.description;
    activity.updateTrackLabels();
    
activity.showingTrackInfo = true;
    
activity.showDialog(2);
  }
}
