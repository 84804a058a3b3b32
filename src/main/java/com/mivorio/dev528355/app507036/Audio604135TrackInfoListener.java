package com.mivorio.dev528355.app507036;

/**
 * Fills the owner's track fields from trackinfo, or blanks them when it is null. Title and URL
 * always come from the item.
 */
final class Audio604135TrackInfoListener implements TrackInfoListener {
    final Audio604135 owner;
    final AudioItem item;

    Audio604135TrackInfoListener(Audio604135 ser, AudioItem itm) {
        owner = ser;
        item = itm;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio604135.access$4900(owner);
        owner.trackTitle = item.title;
        if (trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackGenre = trackinfo.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        // The description is always cleared, even when trackinfo is present.
        owner.trackDescription = "";
        owner.trackUrl = item.url;
        Audio604135.access$4700(owner);
        owner.trackInfoLoaded = true;
        Audio604135.access$5100(owner);
        owner.showDialog(2);
    }
}
