/*
 * Fallback for Audio603874 that opens dialog 2 from an AudioItem alone. It removes dialog 3,
 * resets and prepares the dialog state, then fills title and description from the item and sets
 * the other fields to empty strings.
 */
package com.mivorio.dev528355.app507036;

/**
 * Same display as the track-info callback, but with artist, album and year always blank.
 */
final class Audio603874FallbackTrackInfoRunnable implements Runnable {

  final AudioItem item;
  final Audio603874 activity;

  Audio603874FallbackTrackInfoRunnable(Audio603874 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The labels refresh after the last field write, although prepareTrackInfoDialog ran before
    // any of them.
    activity.updateTrackLabels();
    // Set before showDialog(2), as in the track-info callback.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
