/*
 * Shows Audio603944's track-info dialog when no track details are available. It removes dialog 3,
 * resets the info fields and prepares the dialog, then writes the captured item's title and
 * description, blanks artist, album, year and shoutcast, updates the labels and shows dialog 2.
 */
package com.mivorio.dev528355.app507036;

final class Audio603944FallbackTrackInfoRunnable
  implements Runnable
{
  final Audio603944 outer;
  final AudioItem track;

  Audio603944FallbackTrackInfoRunnable(Audio603944 activity, AudioItem item)
  {
    outer = activity;
    track = item;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.resetTrackInfo();
    // This fallback shows only the title and description. Unlike the listener path, the dialog is
    // prepared before the fields are filled.
    outer.prepareTrackInfoDialog();
    outer.trackInfoTitle = track.title;
    // Empty strings, not null, are written so the labels get a value for every field.
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = track.description;
    outer.updateTrackLabels();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
