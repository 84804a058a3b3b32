/*
 * Receives a TrackInfo lookup result for one item and shows dialog 2 on Audio603968. Artist, album
 * and year come from the result, or become empty strings when it is null. Title and description
 * always come from the item. The labels are updated and showingTrackInfo is set before the dialog
 * is prepared and shown.
 */
package com.mivorio.dev528355.app507036;

final class Audio603968FileTrackInfoListener
  implements TrackInfoListener
{
  final Audio603968 activity;
  final AudioItem item;

  Audio603968FileTrackInfoListener(Audio603968 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // For example, a null result leaves title and description filled and artist, album and year as
    // empty strings.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Always cleared on this path.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackLabels();
    // Set before prepareTrackInfoDialog runs, unlike the fallback in Audio603968FallbackTrackInfoRunnable.
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
