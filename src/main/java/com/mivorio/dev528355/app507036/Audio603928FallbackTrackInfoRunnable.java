/*
 * Shows dialog 2 for an item that has no lookup result. It writes the item's title and description
 * into Audio603928's track fields and blanks the rest.
 */
package com.mivorio.dev528355.app507036;

final class Audio603928FallbackTrackInfoRunnable
  implements Runnable
{
  final Audio603928 activity;
  final AudioItem item;
  
  Audio603928FallbackTrackInfoRunnable(Audio603928 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Fills the fields as the listener does when there is no track info: title and description from
   * the item, every other field blank.
   */
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.resetTrackInfo();
    // Called before the fields are set, unlike the file listener, which prepares after
    // updateTrackLabels.
    activity.prepareTrackInfoDialog();
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    activity.updateTrackLabels();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
