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
    Audio603919.access$4900(alpha);

    alpha.trackTitle = omega.title;

    if (info != null) {
      alpha.trackArtist = info.artist;
      alpha.trackAlbum = info.album;
      alpha.trackYear = info.year;
    } else {
      alpha.trackArtist = "";
      alpha.trackAlbum = "";
      alpha.trackYear = "";
    }
    alpha.trackShoutcast = "";
    alpha.trackDescription = omega.description;
    Audio603919.access$4700(alpha);
    alpha.showingTrackInfo = true;
    Audio603919.access$5100(alpha);
    alpha.showDialog(2);
  }
}
