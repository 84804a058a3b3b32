/*
 * Success callback for Audio604023. onTrackInfo resets the activity's track fields, fills the
 * title and description from the captured item and artist, album and year from the TrackInfo or
 * with blanks, then refreshes the labels and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio604023FileTrackInfoListener
  implements TrackInfoListener
{
  final Audio604023 activity;
  final AudioItem item;
  
  Audio604023FileTrackInfoListener(Audio604023 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.trackInfoTitle = item.title;
    if (info != null)
    {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else
    {
      // With no track info, these fields are set to empty strings rather than null.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Always cleared, whatever the info holds.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackLabels();
    // Raised before prepareTrackInfoDialog runs, so that call sees the flag already true.
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
