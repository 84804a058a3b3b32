/*
 * Track-info callback for one item on Audio603941. It resets the activity's track fields, fills
 * them from the item and the lookup result, refreshes the labels and sets showingTrackInfo. It
 * then prepares and shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio603941TrackInfoLoadedListener
  implements TrackInfoListener
{

  final Audio603941 activity;
  final AudioItem item;

  Audio603941TrackInfoLoadedListener(Audio603941 activity, AudioItem item)
  {

this.activity = activity;
this.item = item;

  }


  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    
// Closes dialog 3 and fills every track field before showDialog(2) is called.
activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.trackInfoTitle = item.title;
    
// Missing info clears artist, album and year, so values from a previous track are not shown.
if(trackinfo != null)
    {
      
activity.trackInfoArtist = trackinfo.artist;
      
activity.trackInfoAlbum = trackinfo.album;
      
activity.trackInfoYear = trackinfo.year;
    } else
    {
      
activity.trackInfoArtist = "";
      
activity.trackInfoAlbum = "";
      
activity.trackInfoYear = "";
    }
    
// The Shoutcast field is cleared on every call.
activity.trackInfoShoutcast = "";
    
// The description always comes from the item, never from the result.
activity.trackInfoDescription = item.description;
    activity.updateTrackLabels();
    
activity.showingTrackInfo = true;
    // Called only after the fields, labels and flag are set, so everything is already filled when
    // it runs.
    activity.prepareTrackInfoDialog();
    
activity.showDialog(2);
  }
}
