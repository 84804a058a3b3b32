package com.mivorio.dev528355.app507036;

final class Audio603919$18 implements Runnable {
  final Audio603919 alpha;
  final AudioItem omega;

  Audio603919$18(final Audio603919 audio, final AudioItem item) {
    alpha = audio;
    omega = item;
  }

  /**
   * Same display as Audio603919$17 without fetched info. Artist, album, year and shoutcast are
   * blanked so values from an earlier track do not show.
   */
  @Override
  public final void run() {
    alpha.removeDialog(3);
    alpha.resetTrackInfo();
    alpha.prepareTrackInfoDialog();
    alpha.trackInfoTitle = omega.title;
    alpha.trackInfoArtist = "";
    alpha.trackInfoAlbum = "";
    alpha.trackInfoYear = "";
    alpha.trackInfoShoutcast = "";
    alpha.trackInfoDescription = omega.description;
    alpha.updateTrackLabels();
    alpha.showingTrackInfo = true;
    alpha.showDialog(2);
  }
}
