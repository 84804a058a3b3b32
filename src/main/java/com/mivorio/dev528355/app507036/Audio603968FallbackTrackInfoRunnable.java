/*
 * Fallback for one item on Audio603968: closes dialog 3, resets the track info and prepares the
 * dialog. It then sets title and description from the item, empties artist, album, year and
 * shoutcast, refreshes the labels and shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio603968FallbackTrackInfoRunnable
  implements Runnable
{
  final Audio603968 activity;
  final AudioItem item;

  Audio603968FallbackTrackInfoRunnable(Audio603968 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    // Runs right after the reset, before the fields are filled and before showingTrackInfo is set.
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.updateTrackLabels();
    // Set only after the labels are refreshed.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
