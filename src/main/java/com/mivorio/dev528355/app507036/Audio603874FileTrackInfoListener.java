/*
 * Turns an optional TrackInfo for one AudioItem into the track-info fields of Audio603874 and
 * opens dialog 2. Title and description always come from the item; artist, album and year come
 * from the info when there is one.
 */
package com.mivorio.dev528355.app507036;

final class Audio603874FileTrackInfoListener implements TrackInfoListener {

  final AudioItem item;
  final Audio603874 activity;

  Audio603874FileTrackInfoListener(Audio603874 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);
    // Reset runs before every write below, so the assigned values are the final ones that
    // updateTrackLabels reads.
    activity.resetTrackInfo();
    activity.trackInfoTitle = item.title;
    // Without track info, artist, album and year are blanked, so values from an earlier item never
    // show.
    if (trackinfo != null) {
      activity.trackInfoArtist = trackinfo.artist;
      activity.trackInfoAlbum = trackinfo.album;
      activity.trackInfoYear = trackinfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Always cleared for items shown through this path.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackLabels();
    // Set before showDialog(2) so the flag is already true when the dialog is built.
    activity.showingTrackInfo = true;
    // Runs after updateTrackLabels and the flag. The fallback runnable calls it right after the
    // reset, before any field is filled.
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
