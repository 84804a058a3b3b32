/*
 * Fills Audio603944's track-info fields when a TrackInfo arrives for the captured AudioItem, then
 * swaps dialog 3 for dialog 2. Title and description always come from the item, and artist, album
 * and year come from the TrackInfo when one is given. The steps match the fallback runnable,
 * except that prepareTrackInfoDialog runs last here.
 */
package com.mivorio.dev528355.app507036;

final class Audio603944FileTrackInfoListener
  implements TrackInfoListener
{
  final Audio603944 outer;
  final AudioItem track;

  Audio603944FileTrackInfoListener(Audio603944 activity, AudioItem item)
  {
    outer = activity;
    track = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    outer.resetTrackInfo();
    // Every field is assigned after resetTrackInfo, so each shown value comes from this item or
    // this TrackInfo.
    outer.trackInfoTitle = track.title;
    // A null trackInfo blanks artist, album and year, so no values from an earlier track remain.
    if (trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // This path never fills the shoutcast field.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = track.description;
    outer.updateTrackLabels();
    outer.showingTrackInfo = true;
    // The dialog is prepared after all fields are set, just before dialog 2 is shown.
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
