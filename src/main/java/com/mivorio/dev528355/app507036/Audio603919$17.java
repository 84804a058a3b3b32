package com.mivorio.dev528355.app507036;

final class Audio603919$17 implements TrackInfoListener {
  final Audio603919 alpha;
  final AudioItem omega;

  Audio603919$17(final Audio603919 audio, final AudioItem item) {
    alpha = audio;
    omega = item;
  }

  /**
   * Removes dialog 3, fills the track fields from omega and the fetched info, then shows dialog 2.
   * A null info blanks artist, album and year instead of keeping the previous track's values.
   */
  @Override
  public final void onTrackInfo(final TrackInfo info) {
    alpha.removeDialog(3);
    alpha.resetTrackInfo();

    alpha.trackInfoTitle = omega.title;

    if (info != null) {
      alpha.trackInfoArtist = info.artist;
      alpha.trackInfoAlbum = info.album;
      alpha.trackInfoYear = info.year;
    } else {
      alpha.trackInfoArtist = "";
      alpha.trackInfoAlbum = "";
      alpha.trackInfoYear = "";
    }
    alpha.trackInfoShoutcast = "";
    alpha.trackInfoDescription = omega.description;
    alpha.updateTrackLabels();
    alpha.showingTrackInfo = true;
    alpha.prepareTrackInfoDialog();
    alpha.showDialog(2);
  }
}
