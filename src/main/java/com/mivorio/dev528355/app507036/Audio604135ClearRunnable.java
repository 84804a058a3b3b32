package com.mivorio.dev528355.app507036;

/**
 * Same outcome as a null trackinfo: fields blanked, title and URL taken from the item.
 */
final class Audio604135ClearRunnable implements Runnable {
    final Audio604135 owner;
    final AudioItem item;

    Audio604135ClearRunnable(Audio604135 ser, AudioItem itm) {
        owner = ser;
        item = itm;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio604135.access$4900(owner);
        Audio604135.access$5100(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackDescription = "";
        owner.trackUrl = item.url;
        Audio604135.access$4700(owner);
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }
}
