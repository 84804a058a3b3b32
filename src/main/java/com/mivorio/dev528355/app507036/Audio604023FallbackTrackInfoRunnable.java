/*
 * Fallback for Audio604023. run shows dialog 2 with the captured item's title and description,
 * writing the activity's shared track fields with the same values a null TrackInfo gives the file
 * listener.
 */
package com.mivorio.dev528355.app507036;

final class Audio604023FallbackTrackInfoRunnable
  implements Runnable
{
  final Audio604023 activity;
  final AudioItem item;
  
  Audio604023FallbackTrackInfoRunnable(Audio604023 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Fallback that shows only the item's title and description.
    activity.removeDialog(3);
    activity.resetTrackInfo();
    // Runs before the fields are filled and before showingTrackInfo is set, the reverse of the
    // file listener's order.
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    // Cleared to empty strings so no values from an earlier track stay.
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
