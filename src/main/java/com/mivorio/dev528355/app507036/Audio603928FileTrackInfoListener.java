/*
 * Track-info callback bound to one Audio603928 and one item. It closes dialog 3, resets the
 * fields, fills them from the item and the result, refreshes the labels, and then prepares and
 * shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio603928FileTrackInfoListener
  implements TrackInfoListener
{
  final Audio603928 activity;
  final AudioItem item;
  
  Audio603928FileTrackInfoListener(Audio603928 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Title and description always come from the item. With null track info, artist, album and year
   * are blanked so none carries over from an earlier track.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.trackTitle = item.title;
    if (trackInfo != null)
    {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackYear = trackInfo.year;
    }
    else
    {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    // Blank on both branches, because TrackInfo is never read for this field.
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    activity.updateTrackLabels();
    // Set before prepareTrackInfoDialog, so the flag is already true while the dialog is prepared
    // and shown.
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
